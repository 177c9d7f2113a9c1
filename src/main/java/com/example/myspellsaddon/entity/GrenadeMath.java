/*
 * Returns two unit vectors that are perpendicular to the given direction and to each other. A
 * near-zero direction falls back to +z. The reference switches to +x when |y| > 0.99, which keeps
 * the first cross product away from zero.
 */
package com.example.myspellsaddon.entity;

import net.minecraft.world.phys.Vec3;

public final class GrenadeMath {
    private GrenadeMath() {
    }

    public static Vec3[] perpendicularBasis(Vec3 direction) {
        Vec3 normal = direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 reference = Math.abs(normal.f_82480_) > 0.99 ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 first = normal.m_82537_(reference).m_82541_();
        Vec3 second = first.m_82537_(normal).m_82541_();
        return new Vec3[] { first, second };
    }
}
