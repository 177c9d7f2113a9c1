/*
 * Traps one enemy near the caster's aim point in a bubble prop and moves it a short step each tick
 * toward a point `floatHeight` blocks above the ground point the caster aims at, then pops it for
 * damage. `cast` picks the target, spawns the prop and starts `tick`. `tick` reschedules itself
 * one tick later through `DelayedTaskScheduler`, passing along the new position and an incremented
 * index. The chain ends when the target dies, or when `DrawnSpellUtil.finished` reports the spell
 * done.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drawn spell: traps the nearby enemy closest to the aim point in a bubble prop and drifts it
 * toward the ground point the caster is aiming at, floating above it. When the spell finishes
 * the bubble pops, damaging the target. Only enemies whose max health is at most the configured
 * cap can be bubbled.
 */
public class BubbleFerrySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "bubble_ferry";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DRAWN;
    }

    @Override
    public String displayName() {
        return "Bubble Ferry";
    }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an `ArrayList` because `List.of` is immutable and the shared parameter groups
        // are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:glass", "Bubble Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("range", 24.0F, "Range"),
            ParamDef.floatParam("steerRange", 30.0F, "Max Steer Distance"),
            ParamDef.floatParam("floatHeight", 3.0F, "Float Height Above the Ground"),
            ParamDef.floatParam("driftSpeed", 0.35F, "Drift Speed (blocks/tick)"),
            ParamDef.intParam("durationTicks", 120, "Duration (ticks, crouch to pop early)"),
            ParamDef.floatParam("popDamage", 6.0F, "Pop Damage"),
            ParamDef.floatParam("maxHealth", 150.0F, "Can't Bubble Enemies With More Max Health Than This")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:bubble_pop"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override handles the cast, nothing else runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24.0F));
        float maxHealth = params.getFloat("maxHealth", 150.0F);
        // Only enemies within 5 blocks of the aim point and at or under the max-health cap
        // qualify; the one with the smallest squared distance to the aim point wins, and none
        // qualifying leaves `target` null.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 5.0).stream()
            .filter(candidate -> candidate.m_21233_() <= maxHealth)
            .min(Comparator.comparingDouble(candidate -> candidate.m_20238_(aim)))
            .orElse(null);
        if (target == null) {
            return;
        }

        // A zero or negative duration is raised to 1 tick; the prop lives 5 ticks longer than the
        // configured duration, giving slack beyond the tick chain.
        int duration = Math.max(1, params.getInt("durationTicks", 120));
        SpellVisualProp bubble = SpellVisualProp.spawn(level, target.m_20182_(), params,
            "mainVisual", "minecraft:glass", duration + 5);

        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.bubble_column.upwards_inside", 1.5F, 1.0F);
        // The chain starts from the target's current position with tick index 0.
        tick(level, caster, params, target, bubble, target.m_20182_(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target,
                      SpellVisualProp bubble, Vec3 position, int tickIndex, int duration) {
        // A dead target only removes the prop: no pop damage, sound or particles, and nothing is
        // rescheduled.
        if (!target.m_6084_()) {
            bubble.m_146870_();
            return;
        }

        if (DrawnSpellUtil.finished(caster, tickIndex, duration)) {
            bubble.m_146870_();

            // Resets the target's hurt cooldown so the pop damage is not swallowed by a hit taken
            // just before.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("popDamage", 6.0F),
                params.getString("school", "irons_spellbooks:ender"), params);
            // Gives a small downward push and marks the target so the new velocity is sent out.
            target.m_20334_(0.0, -0.2, 0.0);
            target.f_19864_ = true;

            // The burst uses the last drift position, which already includes the bob.
            SpellParticles.send(level, ParticleTypes.f_123772_, position.f_82479_, position.f_82480_ + 1.0, position.f_82481_,
                30, 0.6, 0.6, 0.6, 0.05);
            SpellMakerUtil.playSoundId(level, position, "minecraft:block.bubble_column.bubble_pop", 1.5F, 0.8F);
            return;
        }

        // The ground point is re-read every tick, so the caster steers the bubble by moving their
        // aim.
        Vec3 anchor = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("steerRange", 30.0F))
            .m_82520_(0.0, params.getFloat("floatHeight", 3.0F), 0.0);

        Vec3 delta = anchor.m_82546_(position);
        // Drift speed is floored at 0.05 blocks per tick so the target always moves.
        double speed = Math.max(0.05, params.getFloat("driftSpeed", 0.35F));
        Vec3 drifted;
        // Snaps onto the anchor when it is within one step, so the target never overshoots.
        // Example at speed 0.35: 10 blocks away it moves 0.35 along the unit direction; 0.2 away
        // it lands exactly on the anchor.
        if (delta.m_82553_() <= speed) {
            drifted = anchor;
        } else {
            drifted = position.m_82549_(delta.m_82541_().m_82490_(speed));
        }
        // Slight vertical bob while floating.
        Vec3 next = drifted.m_82520_(0.0, Math.sin(tickIndex * 0.2) * 0.03, 0.0);

        // Teleports the target each tick. Clearing fall distance and velocity keeps its own
        // physics from pulling it down between steps and prevents fall damage built up while
        // floating.
        target.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
        target.f_19789_ = 0.0F;
        target.m_20256_(Vec3.f_82478_);

        // The prop sits 30% of the target's height above its feet, with a horizontal unit vector
        // turning 0.1 radians per tick (about 63 ticks per full turn).
        bubble.place(next.m_82520_(0.0, target.m_20206_() * 0.3, 0.0),
            new Vec3(Math.cos(tickIndex * 0.1), 0.0, Math.sin(tickIndex * 0.1)));

        // Ambient bubbles are sent every 4th tick only, spread to the target's size.
        if (tickIndex % 4 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123772_, next.f_82479_, next.f_82480_ + target.m_20206_() * 0.5,
                next.f_82481_, 3, target.m_20205_() * 0.6, target.m_20206_() * 0.5, target.m_20205_() * 0.6, 0.0);
        }

        // Recursion through the scheduler rather than a loop, so each step runs on a later server
        // tick.
        DelayedTaskScheduler.schedule(
            () -> tick(level, caster, params, target, bubble, next, tickIndex + 1, duration), 1);
    }
}
