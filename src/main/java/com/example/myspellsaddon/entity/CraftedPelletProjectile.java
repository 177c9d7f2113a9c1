/*
 * Extends the impact projectile with a one-time split. After each superclass m_8119_ call, the
 * server records the first position it sees and measures straight-line distance from it. Once that
 * distance reaches spawnDistance, it spawns two CraftedArcPelletProjectile children at the
 * pellet's current position and velocity, one with side -1 and one with side 1. configure runs
 * after super.configure, so the parent's configured damage and radius are the defaults for the
 * children. The pellet itself is not removed here.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A seed pellet that, after travelling {@code spawnDistance} blocks, bursts into
 * two arc-pellets which curve out on opposite sides of its flight path.
 */
public class CraftedPelletProjectile extends CraftedImpactProjectile {

    /**
     * Compared with >= against the distance from startPos, so a value of 0 splits on the first
     * server update that passes the guards.
     */
    protected float spawnDistance = 5f;
    protected double arcAmplitude = 1.5;
    protected int arcDurationTicks = 20;
    protected float childDamage = 6f;
    protected float childRadius = 1.5f;

    private boolean childrenSpawned = false;
    private Vec3 startPos;

    public CraftedPelletProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedPelletProjectile(Level level, LivingEntity owner) {
        super(ModEntities.CRAFTED_PELLET.get(), level, owner);
    }

    @Override
    public void configure(ParamValues particleValues) {
        super.configure(particleValues);
        spawnDistance = particleValues.getFloat("spawnDistance", 5f);
        arcAmplitude = particleValues.getFloat("arcAmplitude", 1.5f);
        // Clamped to at least 1, so a configured 0 or -5 becomes 1 and the children always get a
        // positive arc duration.
        arcDurationTicks = Math.max(1, particleValues.getInt("arcDurationTicks", 20));
        // this.damage and this.radius already hold the values set by super.configure one line up,
        // so unset child values inherit the parent's.
        childDamage = particleValues.getFloat("childDamage", this.damage);
        childRadius = particleValues.getFloat("childRadius", this.radius);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server splits, and the childrenSpawned and m_6084_ checks stop it from ever
        // producing a second pair.
        if (this.m_9236_().f_46443_ || childrenSpawned || !this.m_6084_()) return;
        if (this.startPos == null) {
            // Captured lazily on the first server update rather than in a constructor, so the
            // distance is measured from where the pellet was on that update.
            this.startPos = this.m_20182_();
        }
        if (this.m_20182_().m_82554_(this.startPos) >= spawnDistance) {
            // Set before spawnChildren runs. If spawnChildren returns early (near-zero velocity or
            // no living owner), the split is abandoned for good rather than retried.
            childrenSpawned = true;
            spawnChildren((ServerLevel) this.m_9236_());
        }
    }

    private void spawnChildren(ServerLevel server) {
        Vec3 vel = this.m_20184_();
        // A squared speed under 1.0E-6 gives no usable heading to copy, so no children are made.
        if (vel.m_82556_() < 1.0E-6) return;
        LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
        if (owner == null) return;
        if (impactParticle != null) {
            if (particleValues != null) SpellMakerUtil.sendParticleBurst(server, this.m_20185_(), this.m_20186_(), this.m_20189_(), particleValues, impactParticle);
            else server.m_8767_(impactParticle, this.m_20185_(), this.m_20186_(), this.m_20189_(), 8, 0.1, 0.1, 0.1, 0.02);
        }
        spawnChild(server, owner, vel, -1);
        spawnChild(server, owner, vel, 1);
    }

    private void spawnChild(ServerLevel server, LivingEntity owner, Vec3 vel, int side) {
        CraftedArcPelletProjectile child = new CraftedArcPelletProjectile(server, owner);
        child.configureArc(visualItem, impactParticle, childDamage, childRadius, school,
                damageOverTime, dotDurationTicks, dotTickInterval,
                arcAmplitude, arcDurationTicks, side);
        child.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        child.m_20256_(vel);
        server.m_7967_(child);
    }
}
