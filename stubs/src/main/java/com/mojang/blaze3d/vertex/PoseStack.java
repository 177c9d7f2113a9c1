// Stand-in for the host class of the same name: only what the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
