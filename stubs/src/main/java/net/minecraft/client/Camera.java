// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The point the level is drawn from; the stand-in frame places it at the local player's eye. */
public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 m_90583_() {
        return position;
    }
}
