package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side FX helpers: prop travel along a line or arc, explosions, and the
 * cone/line hit shapes. Travel steps are scheduled through
 * {@link DelayedTaskScheduler}; particles go through {@link SpellParticles}.
 */
public final class SpellFx {
    private SpellFx() {}

    // ─── THEATER: pooled-prop travel + detonation ───────────────────────────────

    /** Straight-line travel: arc() at zero height. */
    public static void travel(ServerLevel level, SpellVisualProp prop, Vec3 from, Vec3 to,
                              int ticks, BiConsumer<Vec3, Integer> onStep, Consumer<Vec3> onArrive) {
        arc(level, prop, from, to, ticks, 0.0, onStep, onArrive);
    }

    /** Travel a pooled prop from {@code from} to {@code to} over {@code ticks},
     *  arcing {@code arcSpan} BLOCKS above the straight line at the midpoint
     *  (scaled by 4t(1-t)); aims along the travel vector. A prop that is no
     *  longer alive stops the travel; a null prop travels without a visual.
     *  {@code onStep} fires every tick with the arced position and elapsed
     *  ticks; on arrival the prop is discarded and {@code onArrive} fires. */
    public static void arc(ServerLevel level, SpellVisualProp prop, Vec3 from, Vec3 to,
                           int ticks, double arcSpan, BiConsumer<Vec3, Integer> onStep,
                           Consumer<Vec3> onArrive) {
        // At least one step runs even for ticks of zero or less, so onArrive always fires unless
        // the prop dies.
        step(level, prop, from, to, Math.max(1, ticks), arcSpan, 0, from, onStep, onArrive);
    }

    private static void step(ServerLevel level, SpellVisualProp prop, Vec3 from, Vec3 to,
                             int ticks, double arcSpan, int elapsed, Vec3 prev,
                             BiConsumer<Vec3, Integer> onStep, Consumer<Vec3> onArrive) {
        // A dead prop ends the chain silently: neither onArrive fires nor is the prop discarded
        // here.
        if (prop != null && !prop.m_6084_()) return;
        if (elapsed >= ticks) {
            if (prop != null) prop.m_146870_();
            if (onArrive != null) onArrive.accept(to);
            return;
        }
        // Uses elapsed + 1 so the last step lands exactly on t = 1, the target.
        double t = (double) (elapsed + 1) / ticks;
        Vec3 straight = from.m_165921_(to, t);
        // Parabola 4t(1-t) peaks at 1 when t = 0.5; e.g. arcSpan 3 lifts the midpoint 3 blocks and
        // leaves both ends on the line.
        Vec3 pos = straight.m_82520_(0.0, arcSpan * 4.0 * t * (1.0 - t), 0.0);
        // Facing is the per-step displacement, so it follows the arc's tangent rather than the
        // straight line.
        if (prop != null) prop.place(pos, pos.m_82546_(prev));
        if (onStep != null) onStep.accept(pos, elapsed);
        int delay = 1;
        DelayedTaskScheduler.schedule(
                () -> step(level, prop, from, to, ticks, arcSpan, elapsed + 1, pos,
                        onStep, onArrive), delay);
    }

    // ─── DAMAGE SHAPES ──────────────────────────────────────────────────────────

    /** Spherical blast: resets hurt cooldowns, hits every non-ally in {@code radius}
     *  with {@code damageType}, pushes outward with knockback, and draws a sized
     *  explosion. Returns the hit list. */
    public static List<LivingEntity> explode(ServerLevel level, LivingEntity caster,
                                             ParamValues v, Vec3 center, double radius,
                                             float damage, String damageType, double knockback) {
        List<LivingEntity> hit = DrawnSpellUtil.enemiesNear(level, caster, center, radius);
        for (LivingEntity t : hit) {
            // Clears the hurt cooldown so each hit in a rapid sequence applies damage.
            t.f_19802_ = 0; // let a rapid barrage land every shard, not just the first
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, damageType, v);
            if (knockback > 0) {
                Vec3 away = t.m_20182_().m_82546_(center);
                // Knockback is horizontal only; a target exactly at the center gets only the
                // upward push.
                Vec3 kb = away.m_165925_() > 1.0E-4
                        ? new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_().m_82490_(knockback)
                        : Vec3.f_82478_;
                // Vertical lift grows with strength, e.g. knockback 1 gives 0.55.
                t.m_5997_(kb.f_82479_, 0.25 + knockback * 0.3, kb.f_82481_);
                t.f_19864_ = true;
            }
        }
        int count = radius >= 4.0 ? 1 : 2; // big blasts use the large explosion particle
        SpellParticles.send(level,
                radius >= 4.0 ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_,
                center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                count, radius * 0.2, 0.2, radius * 0.2, 0.0);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode",
                (float) Math.min(2.0, 0.6 + radius * 0.15), 1.0f);
        return hit;
    }

    /** Cone from {@code origin} along {@code aim}: every non-ally within
     *  {@code range} whose center is within {@code halfAngleDeg} of the facing.
     *  A zero-length aim falls back to the caster's look direction. */
    public static List<LivingEntity> cone(ServerLevel level, LivingEntity caster,
                                          Vec3 origin, Vec3 aim, double range, double halfAngleDeg) {
        Vec3 dir = (aim.m_82556_() < 1e-6 ? caster.m_20154_() : aim.m_82541_());
        // Compared against the dot product of unit vectors; e.g. 45 degrees gives about 0.707.
        double cosCut = Math.cos(Math.toRadians(halfAngleDeg));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, origin, range)) {
            // Measured to the target's mid-height, not its feet.
            Vec3 toTarget = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0).m_82546_(origin);
            if (toTarget.m_82556_() < 1.0E-4) { out.add(t); continue; } // origin centered on it
            if (toTarget.m_82541_().m_82526_(dir) >= cosCut) out.add(t);
        }
        return out;
    }

    /** Everything along a line from {@code from} to {@code to} within
     *  {@code capsuleRadius}, via {@link SpellMakerUtil#gatherAlongLine}, with
     *  allies excluded by {@link DrawnSpellUtil#isAlly}. */
    public static List<LivingEntity> line(ServerLevel level, LivingEntity caster,
                                          Vec3 from, Vec3 to, double capsuleRadius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, from, to, caster, capsuleRadius)) {
            if (!DrawnSpellUtil.isAlly(caster, t)) out.add(t);
        }
        return out;
    }

    // ─── PLUMBING CONVENIENCES ──────────────────────────────────────────────────

    /** The spell's configured particle param ({@code key}, defaulting to
     *  {@code idDefault}), resolved to a particle — or {@code fallback} when it
     *  can't be resolved. */
    public static ParticleOptions particle(ParamValues v, String key, String idDefault,
                                           ParticleOptions fallback) {
        ParticleOptions opt = SpellMakerUtil.resolveParticle(
                v.getResourceLocation(key, idDefault));
        return opt != null ? opt : fallback;
    }

    /** Horizontal unit vector of the caster's look (y forced to 0, never NaN
     *  when looking straight up/down). Defaults +Z in the rare degenerate case. */
    public static Vec3 flatForward(LivingEntity caster) {
        Vec3 flat = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        // Looking straight up or down leaves a near-zero vector that would normalize to NaN.
        return flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
    }
}
