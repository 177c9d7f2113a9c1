/*
 * Hangs an anchor prop above a ground point chosen near enemies and swings a blade prop below it.
 * The motion comes from a closed-form sine of the tick count rather than a simulation. Each tick
 * call places the blade, draws the chain and damages enemies near the blade. Damage is scaled by
 * |cos(phase)|, so hits are strongest at the bottom of the arc. The call then reschedules itself
 * one tick later until duration is reached, and both props are removed. A map of entity UUIDs to
 * their last hit tick, passed through every call, spaces out repeat hits on the same target.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A heavy blade appears at the target point and swings on a chain like a
 * pendulum — hardest at the bottom of the arc, where enemies take full damage.
 */
public class PendulumTrapSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "pendulum_trap"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }

    @Override
    public String displayName() { return "Pendulum Trap"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_axe", "Blade Visual"),
                ParamDef.itemParam("anchorVisual", "minecraft:chain", "Anchor Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24.0f, "Range"),
                ParamDef.floatParam("chainLength", 6.0f, "Chain Length"),
                ParamDef.floatParam("swingAngle", 70.0f, "Swing Amplitude (degrees)"),
                ParamDef.intParam("periodTicks", 40, "Ticks per Full Swing"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)"),
                ParamDef.floatParam("maxDamage", 14.0f, "Damage at the Bottom of the Swing"),
                ParamDef.floatParam("hitRadius", 1.5f, "Blade Hit Radius")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // range bounds how far away the ground point is sought.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 24.0f));
        double chainLength = params.getFloat("chainLength", 6.0f);
        // At angle 0 the blade hangs chainLength below the anchor, which is 0.8 above the ground
        // point.
        Vec3 anchor = center.m_82520_(0.0, chainLength + 0.8, 0.0);
        Vec3 look = SpellFx.flatForward(caster);
        // Rotates the flat forward vector 90 degrees, so the blade swings across the caster's
        // view. A forward of (0, 0, 1) gives a side of (-1, 0, 0).
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        int duration = Math.max(1, params.getInt("durationTicks", 240));
        // Both props last 5 ticks past the duration and are also discarded explicitly when the
        // loop ends.
        SpellVisualProp anchorProp = SpellVisualProp.spawn(
                level, anchor, params, "anchorVisual", "minecraft:chain", duration + 5);
        SpellVisualProp blade = SpellVisualProp.spawn(
                level, center, params, "mainVisual", "minecraft:iron_axe", duration + 5);
        SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chain.place", 1.2f, 0.5f);
        tick(level, caster, params, anchorProp, blade, anchor, side, new HashMap<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp anchorProp,
                      SpellVisualProp blade, Vec3 anchor, Vec3 side, Map<UUID, Integer> lastHit, int tick, int duration) {
        // Ends the loop and discards both props.
        if (tick >= duration) {
            anchorProp.m_146870_();
            blade.m_146870_();
            return;
        }
        double maxAngle = Math.toRadians(params.getFloat("swingAngle", 70.0f));
        // Period has a floor of 10 ticks, so the half and quarter periods used below stay at least
        // 5 and 2.
        int period = Math.max(10, params.getInt("periodTicks", 40));
        double phase = 2 * Math.PI * tick / period;
        // Angle from vertical, signed by direction; the swing slows at the
        // extremes (|cos| of phase peaks in the middle of the arc).
        double angle = maxAngle * Math.sin(phase);
        double speedFactor = Math.abs(Math.cos(phase));
        double length = params.getFloat("chainLength", 6.0f);
        // At 70 degrees with chain length 6, the blade sits about 5.64 sideways and 2.05 below the
        // anchor.
        Vec3 bladePos = anchor.m_82549_(side.m_82490_(Math.sin(angle) * length))
                .m_82492_(0.0, Math.cos(angle) * length, 0.0);
        // Blade orientation follows the swing direction.
        Vec3 spin = side.m_82490_(Math.cos(phase) >= 0 ? 1.0 : -1.0);
        blade.place(bladePos, spin);
        // Uses the crit particle type if the configured particle does not resolve.
        ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        if (tick % 2 == 0) {
            // The int cast applies before doubling, so a length of 6.9 gives 12 points.
            SpellMakerUtil.spawnParticleLine(level, particle, anchor, bladePos, (int) length * 2);
        }
        // No hits near the turning points, where |cos| is 0.3 or less.
        if (speedFactor > 0.3) {
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, bladePos,
                    params.getFloat("hitRadius", 1.5f))) {
                Integer last = lastHit.get(target.m_20148_());
                // The cooldown is period / 2 in integer division: 20 ticks for period 40, 12 for
                // period 25.
                if (last != null && tick - last < period / 2) continue; // at most two hits per full swing
                lastHit.put(target.m_20148_(), tick);
                target.f_19802_ = 0;
                // Half speed gives 14 × 0.5 = 7 damage.
                float damage = (float) (params.getFloat("maxDamage", 14.0f) * speedFactor);
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage,
                        params.getString("school", "irons_spellbooks:evocation"), params);
                // Knockback runs along the swing direction, scaled by speed (up to 1.2
                // horizontal), with a fixed 0.3 upward.
                target.m_5997_(spin.f_82479_ * speedFactor * 1.2, 0.3, spin.f_82481_ * speedFactor * 1.2);
                target.f_19864_ = true;
            }
        }
        // Fires at the quarter point of each half period. With period 40 these are ticks 10, 30,
        // 50 and so on, which are the turning points of the arc.
        if (tick % (period / 2) == period / 4) {
            SpellMakerUtil.playSoundId(level, bladePos, "minecraft:entity.player.attack.sweep", 1.0f, 0.6f);
        }
        // Reschedules one tick later with the same UUID map, so hit cooldowns carry across ticks.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, anchorProp, blade, anchor, side, lastHit, tick + 1, duration), 1);
    }
}
