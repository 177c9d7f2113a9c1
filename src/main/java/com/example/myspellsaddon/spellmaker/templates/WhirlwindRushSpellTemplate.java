/*
 * Dashes the caster forward over several game ticks while blade arms spin around it and damage the
 * entities they sweep through. cast() splits the total dash distance evenly over the tick count
 * and starts rush() at tick 0. Each rush() call moves the caster one step, sweeps every arm, then
 * schedules itself one tick later through DelayedTaskScheduler, until the tick count is reached.
 * One map from entity UUID to the tick of its last hit is created per cast and passed through
 * every step, so the hit cooldown spans the whole dash but does not carry over between separate
 * casts.
 */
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WhirlwindRushSpellTemplate implements SpellMakerTemplate
{
    @Override
    public String id() { return "whirlwind_rush"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Whirlwind Rush"; }

    @Override
    public List<ParamDef> params() {
        var p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:sweep_attack", "Blade Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("dashDistance", 8.0f, "Total Dash Distance"),
            ParamDef.intParam("dashTicks", 8, "Ticks the Dash Takes"),
            ParamDef.floatParam("bladeReach", 3.0f, "Blade Arm Length"),
            ParamDef.intParam("armCount", 4, "Number of Blade Arms"),
            ParamDef.floatParam("spinSpeed", 60.0f, "Spin Speed (deg/tick)"),
            ParamDef.floatParam("bladeThickness", 0.5f, "Blade Collision Thickness"),
            ParamDef.floatParam("bladeDamage", 5.0f, "Damage Per Blade Contact"),
            ParamDef.intParam("hitCooldownTicks", 6, "Per-Entity Hit Cooldown"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The clamp to at least 1 keeps the division below from dividing by zero. With the
        // defaults, 8 blocks over 8 ticks moves the caster 1 block per step.
        int dashTicks = Math.max(1, values.getInt("dashTicks", 8));
        float perTickMove = values.getFloat("dashDistance", 8.0f) / dashTicks;
        rush(level, caster, values, 0, dashTicks, perTickMove, new HashMap<>());
    }

    /**
     * One tick of the spin-dash: advance the caster along the horizontal look direction, then
     * sweep the blade arms. Re-arms itself through the delayed-task scheduler so the
     * dash completes across real game ticks.
     */
    private void rush(ServerLevel level, LivingEntity caster, ParamValues values, int tick, int dashTicks,
                      float perTickMove, Map<UUID, Integer> lastHit) {
        // Returning here ends the chain, because the next step is only ever scheduled at the
        // bottom of this method.
        if (!caster.m_6084_() || tick >= dashTicks) return;

        // move forward along the horizontal look direction
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A caster looking straight up or down has no horizontal look component, so the dash falls
        // back to a fixed direction instead of normalizing a zero vector.
        Vec3 forward = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 next = caster.m_20182_().m_82549_(forward.m_82490_(perTickMove));
        // A step whose swept box would run into a solid block leaves the caster where it is.
        if (level.m_45756_(caster, caster.m_20191_().m_82369_(forward.m_82490_(perTickMove)))) {
            caster.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
        }

        float reach = values.getFloat("bladeReach", 3.0f);
        // At least two arms are used; with the default 4 they sit 90 degrees apart.
        int arms = Math.max(2, values.getInt("armCount", 4));
        float spin = values.getFloat("spinSpeed", 60.0f);
        float thickness = values.getFloat("bladeThickness", 0.5f);
        float damage = values.getFloat("bladeDamage", 5.0f);
        // A negative cooldown is treated as 0. With 0 the skip check never fires, so every arm
        // that touches a target hits it on every step.
        int cooldown = Math.max(0, values.getInt("hitCooldownTicks", 6));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:sweep_attack"));

        // The arms turn in a horizontal plane at half the caster's height, measured after this
        // step's move.
        Vec3 hub = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        for (int i = 0; i < arms; i++) {
            // The wheel turns by spin degrees per step. With spin 60 and 4 arms, on tick 2 arm 0
            // points at 120 degrees and arm 1 at 210 degrees.
            double theta = Math.toRadians(tick * spin) + (Math.PI * 2.0 * i / arms);
            Vec3 bladeEnd = hub.m_82520_(Math.cos(theta) * reach, 0.0, Math.sin(theta) * reach);
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, hub, bladeEnd, 5);

            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, hub, bladeEnd, caster, thickness)) {
                // The hit is recorded as soon as it lands. A second arm touching the same target
                // on the same tick therefore sees tick - last = 0 and is skipped whenever the
                // cooldown is above 0.
                Integer last = lastHit.get(target.m_20148_());
                // Hit ticks are counted from the dash start, so with cooldown 6 a target hit on
                // tick 2 can be hit again from tick 8; the hurt cooldown is cleared before each
                // hit so that one still lands.
                if (last != null && tick - last < cooldown) continue;
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                lastHit.put(target.m_20148_(), tick);
            }
        }

        // re-arm the next tick
        DelayedTaskScheduler.schedule(
            () -> rush(level, caster, values, tick + 1, dashTicks, perTickMove, lastHit), 1);
    }
}
