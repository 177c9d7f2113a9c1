/*
 * Builds a ground-effect spell. Unless a bound-spell override takes the cast, it finds a point
 * near the aimed enemy's feet and resolves one block state from the blockVisual item. It hands
 * both, with clamped timing values and a callback, to GroundTransformUtil.growHoldRevert. That
 * helper calls back into pulse with the current patch center and radius. Each pulse shows a
 * particle burst, then damages and passes igniteSeconds to every living entity gatherInRadius
 * returns. Parameters are re-read from ParamValues on each pulse, using the same defaults that
 * params() lists.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Lantern Blaze Floor — grows a patch of ground blocks at the aimed point, holds it,
 * then reverts it. While held, each pulse damages and ignites entities inside the patch.
 */
public class LanternBlazeFloorSpellTemplate implements SpellMakerTemplate {
    /** Hard cap on patch growth steps from seed to fully grown. */
    private static final int MAX_GROW_STEPS = 10;
    /** Hard runtime cap on how long the caster holds a fully-grown patch. */
    private static final int MAX_DURATION_TICKS = 200;
    /** Hard cap on blocks placed by the patch. */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound for igniteSeconds in pulse: a requested 20 becomes 15, and negative values are
     * raised to 0, which skips ignition entirely.
     */
    private static final int MAX_FIRE_SECONDS = 15;

    @Override
    public String id() {
        return "lantern_blaze_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Lantern Blaze Floor";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of returns an immutable list; the shared
        // particle-slot and spell-only definitions are appended after the template's own.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:lantern", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.0f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at 10)"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Blaze Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse"),
                ParamDef.intParam("igniteSeconds", 4, "Seconds Set Ablaze Per Pulse (capped at 15)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports that it handled the cast, nothing else runs, so no
        // patch is grown.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        // Clamped to 1..MAX_GROW_STEPS, so 0 becomes 1 and 15 becomes 10; the two intervals only
        // get a floor of 1 so a zero interval is never passed on.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growIntervalTicks = Math.max(1, values.getInt("growIntervalTicks", 4));
        // The hold is clamped to 1..200, so 500 becomes 200; the pulse interval has only a floor,
        // so an interval longer than the hold is still accepted.
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int interval = Math.max(1, values.getInt("tickIntervalTicks", 30));
        // Radius is not clamped here; MAX_BLOCKS is the only size cap this template passes along.
        float radius = values.getFloat("radius", 3.0f);
        // The callback ignores stepIndex and forwards currentRadius, so each pulse's damage area
        // follows the radius reported at that moment rather than the configured full radius.
        GroundTransformUtil.growHoldRevert(level, caster, center, radius, MAX_BLOCKS, state,
                growSteps, growIntervalTicks, duration, interval,
                (lvl, cst, pulseCenter, currentRadius, stepIndex) ->
                        pulse(lvl, cst, values, pulseCenter, currentRadius));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        // The particle is resolved again on every pulse; when resolveParticle yields null the
        // burst is skipped but damage and ignition still apply.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:flame"));
        if (particle != null) {
            // The burst origin is the pulse center with 0.4 added to its second coordinate.
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, values, particle);
        }
        float damage = values.getFloat("damage", 2.0f);
        // Clamped to 0..MAX_FIRE_SECONDS: 4 stays 4, 20 becomes 15, and -2 becomes 0 so the ignite
        // call below is skipped.
        int igniteSeconds = Math.min(MAX_FIRE_SECONDS, Math.max(0, values.getInt("igniteSeconds", 4)));
        String school = values.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            // The caster fills both attacker arguments, and the full ParamValues is forwarded so
            // the damage-over-time options travel with it.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            if (igniteSeconds > 0) {
                target.m_20254_(igniteSeconds);
            }
        }
    }

    private static BlockState resolveState(ParamValues values) {
        // The blockVisual resource goes through SpellMakerUtil.resolveItem and is then converted
        // with Block.m_49814_.
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
                values.getResourceLocation("blockVisual", "minecraft:lantern")));
        // If the conversion yields Blocks.f_50016_, Blocks.f_50681_ is substituted, so the patch
        // is never built from that block.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50681_;
        }
        // This single state is used for every block the patch places.
        return block.m_49966_();
    }
}
