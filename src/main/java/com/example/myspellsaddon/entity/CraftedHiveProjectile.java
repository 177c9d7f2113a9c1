/*
 * Runs a two-phase projectile. It flies normally until its first server-side hit, then stops,
 * drops physics and gravity, and drifts straight upward by riseSpeed each tick. While rising on
 * the server it emits particles every 4 ticks and launches projectilesPerBurst
 * CraftedHomingProjectile missiles in random directions every fireIntervalTicks ticks. It removes
 * itself after riseDurationTicks. Missiles are configured from the same ParamValues given to
 * configure and fire only when the owner is a living entity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedHiveProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected ParticleOptions particle;
    protected ParamValues sharedValues;
    protected int riseDurationTicks = 100;
    protected double riseSpeed = 0.05;
    protected int fireIntervalTicks = 10;
    protected int projectilesPerBurst = 1;
    /**
     * Set on landing and then moved up every tick; this, not physics, decides where the entity is
     * while rising.
     */
    private Vec3 pos;
    private int ticksAlive = 0;
    /**
     * Set only on the server, on the first hit. The client side never enters the rising branch of
     * tick.
     */
    private boolean landed = false;

    public CraftedHiveProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedHiveProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_HIVE.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        // Both intervals are floored at 1, so the modulo checks in tick never divide by zero.
        this.riseDurationTicks = Math.max(1, values.getInt("riseDurationTicks", 100));
        this.riseSpeed = values.getFloat("riseSpeed", 0.05f);
        this.fireIntervalTicks = Math.max(1, values.getInt("fireIntervalTicks", 10));
        this.projectilesPerBurst = Math.max(1, values.getInt("projectilesPerBurst", 1));

        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);

        this.sharedValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult res) {
        super.m_6532_(res);
        // The landed check ignores later hits, so the rise start point is fixed by the first hit
        // only.
        if (m_9236_().f_46443_ || landed) return;

        landed = true;
        pos = m_20182_();
        m_20256_(Vec3.f_82478_);
        // Physics and gravity are turned off so blocks and falling do not disturb the scripted
        // rise.
        f_19794_ = true;
        m_20242_(true);
    }

    @Override
    public void m_8119_() {
        if (!landed) {
            // Before landing, the parent tick does the normal flight.
            super.m_8119_();
            return;
        }

        // With defaults, the hive rises 0.05 blocks per tick, so 5 blocks over 100 ticks.
        pos = pos.m_82520_(0.0, riseSpeed, 0.0);
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        f_19797_++;

        if (m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) m_9236_();
        ticksAlive++;

        if (particle != null && ticksAlive % 4 == 0) {
            SpellParticles.sendFor(sharedValues, server, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.2, 0.2, 0.2, 0.02);
        }

        if (ticksAlive % fireIntervalTicks == 0) {
            fireHomingBurst(server);
        }

        // The fire check comes before removal, so with defaults bursts fire on ticks 10, 20, ...
        // 100, which is 10 bursts including one on the final tick.
        if (ticksAlive >= riseDurationTicks) {
            m_146870_();
        }
    }

    private void fireHomingBurst(ServerLevel server) {
        LivingEntity owner = m_19749_() instanceof LivingEntity ? (LivingEntity) m_19749_() : null;
        if (owner == null || sharedValues == null) return;

        for (int i = 0; i < projectilesPerBurst; ++i) {
            // A random yaw in [0, 2π) and a pitch within ±0.3π (±54°) give a unit direction
            // vector.
            double angle = server.f_46441_.m_188500_() * Math.PI * 2.0;
            double pitch = (server.f_46441_.m_188500_() - 0.5) * Math.PI * 0.6;

            double dx = Math.cos(angle) * Math.cos(pitch);
            double dy = Math.sin(pitch);
            double dz = Math.sin(angle) * Math.cos(pitch);

            CraftedHomingProjectile missile = new CraftedHomingProjectile(server, owner);
            missile.configure(sharedValues);
            missile.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Fixed speed 0.8 with no inaccuracy; after launch each missile steers itself.
            missile.m_6686_(dx, dy, dz, 0.8f, 0.0f);
            server.m_7967_(missile);
        }
    }
}
