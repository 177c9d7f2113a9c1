// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

public class CodRenderer extends EntityRenderer {
}
