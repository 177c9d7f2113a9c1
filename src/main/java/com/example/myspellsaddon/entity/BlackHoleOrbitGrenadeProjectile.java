/*
 * Grenade that, on any hit, runs super.m_6532_, then on the server spawns six orbit pellets at its
 * position and despawns. Each pellet gets the impact point and its own start angle through
 * setOrbit, which the pellet's tick needs before it will orbit.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BlackHoleOrbitGrenadeProjectile extends ThrowableItemProjectile {

    private static final int PELLET_COUNT = 6;

    public BlackHoleOrbitGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public BlackHoleOrbitGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.BLACK_HOLE_ORBIT_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.BLACK_HOLE_ORBIT_GRENADE.get();
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_) return;
        spawnPellets((ServerLevel) m_9236_());
        m_146870_();
    }

    private void spawnPellets(ServerLevel level) {
        LivingEntity thrower = m_19749_() instanceof LivingEntity le ? le : null;
        Vec3 center = m_20182_();
        for (int i = 0; i < PELLET_COUNT; i++) {
            // Angles step by 2π/6, i.e. 60° apart: i = 0 gives 0 and i = 3 gives π.
            double startAngle = (2.0 * Math.PI / PELLET_COUNT) * i;
            // Thrower may be null; the pellet sets an owner only when it isn't.
            BlackHoleOrbitPelletProjectile pellet = new BlackHoleOrbitPelletProjectile(m_9236_(), thrower);
            pellet.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            // Called before the spawn so that center is already set on the pellet's first tick.
            pellet.setOrbit(center, startAngle);
            level.m_7967_(pellet);
        }
    }
}
