package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CrossBladeSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "cross_blade"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Cross Blade"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.particleParam("bladeParticle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("bladeRadius", 3F, "Blade Arm Length"),
                ParamDef.intParam("armCount", 4, "Number of Blade Arms"),
                ParamDef.floatParam("spinSpeed", 15F, "Spin Speed (deg/tick)"),
                ParamDef.boolParam("followCaster", true, "Follow Caster (false = stays planted)"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),

                // Each arm of the cross is tracked as a thin line segment from the
                // hub out to its tip — only the nearest point on each segment to the
                // target is checked against this thickness, so a target standing in
                // the gap between two arms won't count as hit just for being
                // somewhere in the bounding box.
                ParamDef.floatParam("lineHitboxThickness", 0.3F, "Blade Collision Thickness"),
                ParamDef.floatParam("touchDamage", 2.5F, "Damage Per Contact"),
                ParamDef.intParam("damageIntervalTicks", 5, "How Often Contact Damage Applies"),
                ParamDef.intParam("hitCooldownTicks", 15, "Per-Entity Hit Cooldown"),
                // DoT — see SpellMakerUtil.dotParams.
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        // A null anchor means the hub follows the caster; otherwise the position is captured once
        // at cast time and the blade stays planted there.
        final Vec3 anchor = p.getBoolean("followCaster", true) ? null : caster.m_20182_();
        final int duration = Math.max(1, p.getInt("durationTicks", 100));
        // Per-entity "last hit at tick N" map, shared across every scheduled tick
        // of this one cast so the contact cooldown uses a single source of truth.
        final Map<UUID, Integer> hitTimes = new HashMap<>();

        tick(level, caster, p, anchor, duration, 0, hitTimes);
    }

    /**
     * Runs once per tick by rescheduling itself through DelayedTaskScheduler. The chain ends when
     * the caster dies or when ticksElapsed reaches duration.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 anchor,
                      int duration, int ticksElapsed, Map<UUID, Integer> hitTimes) {
        if (!caster.m_6084_() || ticksElapsed >= duration) return;

        Vec3 core = p.getBoolean("followCaster", true)
                ? caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0)
                : anchor;

        float radius = p.getFloat("bladeRadius", 3F);
        // At least two arms are enforced; with four arms they sit 90 degrees apart.
        int armCount = Math.max(2, p.getInt("armCount", 4));

        float spinSpeed = p.getFloat("spinSpeed", 15F);
        // The angle is derived from elapsed ticks, not accumulated, so at 15 degrees per tick tick
        // 6 is at 90 degrees. A negative speed spins the other way.
        double angle = Math.toRadians((ticksElapsed * spinSpeed)) ;

        Vec3[] tips = new Vec3[armCount];
        for (int i = 0; i < armCount; i++) {
            double armAngle = angle + (2 * Math.PI * i / armCount);
            // Tips are offsets in the horizontal plane relative to the hub, not world positions;
            // callers add them to core.
            tips[i] = new Vec3(Math.cos(armAngle) * radius, 0, Math.sin(armAngle) * radius);
        }

        // Render: each arm as a short sweep line from the hub to its tip
        ParticleOptions bladeParticle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("bladeParticle", "minecraft:sweep_attack"));
        if (bladeParticle != null) {
            for (Vec3 tip : tips) {
                SpellMakerUtil.spawnParticleLine(level, bladeParticle, core, core.m_82549_(tip), 6);
            }
        }

        // Collision is only checked on ticks that are multiples of the interval, so the interval
        // is clamped to at least 1 to avoid a modulo by zero.
        if (ticksElapsed % Math.max(1, p.getInt("damageIntervalTicks", 5)) == 0) {
            checkCollision(level, caster, p, core, tips, radius, ticksElapsed, hitTimes);
        }

        int nextTick = ticksElapsed + 1;
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, p, anchor, duration, nextTick, hitTimes), 1);
    }

    /**
     * The broad-phase box gathers candidates, then the point of each target's body height nearest the
     * hub's height is measured against every arm segment. Only targets within thickness of a segment take damage.
     */
    private void checkCollision(ServerLevel level, LivingEntity caster, ParamValues p,
                                 Vec3 core, Vec3[] tips, float radius, int ticksElapsed,
                                 Map<UUID, Integer> hitTimes) {
        float thickness = p.getFloat("lineHitboxThickness", 0.3F);
        float damage = p.getFloat("touchDamage", 2.5F);
        String school = p.getString("school", "irons_spellbooks:evocation");
        int hitCooldownTicks = Math.max(0, p.getInt("hitCooldownTicks", 15));

        // Broad-phase box: the blade's full reach around the hub, one block above and below it
        AABB checkBox = new AABB(
                core.f_82479_ - radius, core.f_82480_ - 1, core.f_82481_ - radius,
                core.f_82479_ + radius, core.f_82480_ + 1, core.f_82481_ + radius
        );

        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, checkBox,
                e -> e != caster && e.m_6084_());

        for (LivingEntity target : nearby) {
            Integer lastHit = hitTimes.get(target.m_20148_());
            // Hit times are in this cast's elapsed ticks, not game ticks. A target hit at tick 10
            // with a cooldown of 15 is skipped until tick 25.
            if (lastHit != null && (ticksElapsed - lastHit) < hitCooldownTicks) continue;

            boolean touching = false;
            Vec3 feet = target.m_20182_();
            Vec3 point = new Vec3(feet.f_82479_,
                    Mth.m_14008_(core.f_82480_, feet.f_82480_, feet.f_82480_ + target.m_20206_()),
                    feet.f_82481_);
            for (Vec3 tip : tips) {
                double dist = closestDistanceToSegment(point, core, core.m_82549_(tip));
                if (dist <= thickness) {
                    touching = true;
                    break;
                }
            }

            if (touching) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
                hitTimes.put(target.m_20148_(), ticksElapsed);
            }
        }
    }

    /**
     * Returns the distance from point to the nearest point on the segment. t is clamped to [0, 1]
     * so points past either end measure to that endpoint.
     */
    private static double closestDistanceToSegment(Vec3 point, Vec3 segStart, Vec3 segEnd) {
        Vec3 segment = segEnd.m_82546_(segStart);
        double lengthSq = segment.m_82556_();
        // For a degenerate segment, such as a zero blade radius, this avoids dividing by a
        // near-zero squared length.
        if (lengthSq < 1e-6) return point.m_82554_(segStart);
        double t = Mth.m_14008_(point.m_82546_(segStart).m_82526_(segment) / lengthSq, 0, 1);
        return point.m_82554_(segStart.m_82549_(segment.m_82490_(t)));
    }
}
