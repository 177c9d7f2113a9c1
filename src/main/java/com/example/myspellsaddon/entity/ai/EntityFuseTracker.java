/*
 * Counts down a fuse for each registered entity at the end of every server tick, then detonates it
 * with a particle burst, damage to living entities in a cube around it, discarding the entity and
 * an optional callback. Both register overloads and the tick handler share the static ENTRIES
 * list, a plain ArrayList with no locking. Entries whose entity is dead or already removed are
 * dropped with no explosion and no callback. Explosions are collected during the countdown pass
 * and run only after that pass ends.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks an entity that explodes after a fuse of N ticks, then optionally
 * runs an onExplode callback with the detonation position.
 *
 * <p>Ticks down once per server tick.  When fuse expires it:
 * <ol>
 *   <li>Emits a particle burst.</li>
 *   <li>Damages all living entities within {@code radius}.</li>
 *   <li>Discards the entity.</li>
 *   <li>Calls {@code onExplode} (may be null).</li>
 * </ol>
 *
 * Usage:
 * <pre>
 *   EntityFuseTracker.register(entity, caster, damage, radius, school,
 *       particle, fuseTicks, onExplodeCallback,
 *       damageOverTime, dotDurationTicks, dotTickInterval);
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EntityFuseTracker {

    private EntityFuseTracker() {}

    /**
     * Per-entity detonation settings; every field is final, and the fuse lives in a one-element
     * array so the counter can still be decremented in place.
     */
    private static final class FuseEntry {
        final Entity        entity;
        final LivingEntity  owner;
        final float         damage;
        final float         radius;
        final String        school;
        final ParticleOptions particle;
        final Consumer<Vec3> onExplode;
        final boolean       damageOverTime;
        final int           dotDurationTicks;
        final int           dotTickInterval;
        final int[]         ticksRemaining;
        final ParamValues   particleValues;

        FuseEntry(Entity entity, LivingEntity owner,
                  float damage, float radius, String school,
                  ParticleOptions particle,
                  Consumer<Vec3> onExplode,
                  boolean damageOverTime, int dotDurationTicks, int dotTickInterval, int fuseTicks,
                  ParamValues particleValues) {
            this.entity           = entity;
            this.owner            = owner;
            this.damage           = damage;
            this.radius           = radius;
            this.school           = school;
            this.particle         = particle;
            this.onExplode        = onExplode;
            this.damageOverTime   = damageOverTime;
            this.dotDurationTicks = dotDurationTicks;
            this.dotTickInterval  = dotTickInterval;
            // A fuse of zero or less is clamped to 1, so fuseTicks = -5 stores 1, drops to 0 on
            // the first tick and detonates then.
            this.ticksRemaining   = new int[]{ Math.max(1, fuseTicks) };
            this.particleValues   = particleValues;
        }
    }

    private static final List<FuseEntry> ENTRIES = new ArrayList<>();

    /**
     * Passes null particleValues, so explode falls back to the fixed 12-particle spread.
     */
    public static void register(Entity entity, LivingEntity owner,
                                float damage, float radius, String school,
                                ParticleOptions particle, int fuseTicks,
                                Consumer<Vec3> onExplode,
                                boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
        register(entity, owner, damage, radius, school, particle, fuseTicks,
                 onExplode, damageOverTime, dotDurationTicks, dotTickInterval, null);
    }

    public static void register(Entity entity, LivingEntity owner,
                                float damage, float radius, String school,
                                ParticleOptions particle, int fuseTicks,
                                Consumer<Vec3> onExplode,
                                boolean damageOverTime, int dotDurationTicks, int dotTickInterval,
                                ParamValues particleValues) {
        ENTRIES.add(new FuseEntry(entity, owner, damage, radius, school,
                                  particle, onExplode,
                                  damageOverTime, dotDurationTicks, dotTickInterval,
                                  fuseTicks, particleValues));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ENTRIES.isEmpty()) return;

        // Created only when something detonates; explosions run after the loop, so callbacks that
        // register new fuses never change the list while it is walked.
        List<FuseEntry> detonate = null;
        // Walking backwards keeps the indices still to visit valid after remove(i).
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            FuseEntry e = ENTRIES.get(i);
            // A dead or removed entity leaves the list silently, with no damage and no onExplode
            // call.
            if (!e.entity.m_6084_() || e.entity.m_213877_()) {
                ENTRIES.remove(i);
                continue;
            }
            // Pre-decrement means a fuse of 3 detonates on the third tick: 3 to 2, 2 to 1, 1 to 0.
            if (--e.ticksRemaining[0] <= 0) {
                ENTRIES.remove(i);
                if (detonate == null) detonate = new ArrayList<>();
                detonate.add(e);
            }
        }

        if (detonate != null) {
            for (FuseEntry e : detonate) explode(e);
        }
    }

    private static void explode(FuseEntry e) {
        Entity ent = e.entity;
        // Outside a ServerLevel the entity is only discarded, with no particles, damage or
        // callback.
        if (!(ent.m_9236_() instanceof ServerLevel level)) { ent.m_146870_(); return; }

        double cx = ent.m_20185_(), cy = ent.m_20186_(), cz = ent.m_20189_();
        if (e.particle != null) {
            if (e.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, e.particleValues, e.particle);
            } else {
                // Without ParamValues the spread is 0.3 of the radius per axis, so radius 5 gives
                // 1.5 blocks.
                level.m_8767_(e.particle, cx, cy, cz, 12,
                        e.radius * 0.3, e.radius * 0.3, e.radius * 0.3, 0.02);
            }
        }

        // The area is a cube, not a sphere: at radius 4 a target at offset (3, 3, 3), about 5.2
        // blocks away, is still inside.
        AABB area = new AABB(cx - e.radius, cy - e.radius, cz - e.radius,
                              cx + e.radius, cy + e.radius, cz + e.radius);
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class, area, t -> t != e.owner && t != ent);
        for (LivingEntity t : targets)
            SpellMakerUtil.applyDamage(level, ent, e.owner, t, e.damage, e.school,
                                       e.damageOverTime, e.dotDurationTicks, e.dotTickInterval);

        // Save position before discarding so onExplode can use it
        Vec3 detonatedAt = ent.m_20182_();
        ent.m_146870_();

        // Runs last, after damage and discard, and is skipped when no callback was given.
        if (e.onExplode != null) e.onExplode.accept(detonatedAt);
    }
}
