// Stand-in for the host class of the same name: only what the mod calls.
package com.mojang.math;

public interface Axis {
}
