/*
 * Turns a patch of ground at the feet of an aimed-at point into a chosen block, grows it in steps,
 * holds it, then reverts it. GroundTransformUtil.growHoldRevert runs that whole cycle and is
 * handed pulse as its callback, together with the pulse interval. cast clamps the timing params
 * and resolves the block state once per cast. pulse re-reads its params on every call, so the
 * particle, damage, school and effect are resolved again for each pulse. Each pulse hits every
 * entity that gatherInRadius returns (the caster is passed as the exclusion) with damage, an
 * optional effect and an optional upward push.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Ground template: aims at a target spot within aim range, grows a
 *  shroomlight-style spore patch at a steady pace, holds at full bloom for
 *  a duration while pulsing spore damage and an effect to anyone standing
 *  in it, then reverts. Reuses {@link GroundTransformUtil} for the
 *  growth/hold/revert cycle. */
public class ShroomlightSporeFloorSpellTemplate implements SpellMakerTemplate {
    /**
     * MAX_BLOCKS is passed to the util as the block cap. The other two constants cap the user-set
     * growSteps and durationTicks in cast, and the same caps appear in the param labels.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_DURATION_TICKS = 200;

    @Override
    public String id() {
        return "shroomlight_spore_floor";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Shroomlight Spore Floor";
    }

    @Override
    public List<ParamDef> params() {
        // An ArrayList is used so that the shared particle-slot and spell-only defs can be
        // appended after the template's own defs, which keep their listed order.
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("blockVisual", "minecraft:shroomlight", "Ground Block Visual"),
            ParamDef.particleParam("particle", "minecraft:crimson_spore", "Floor Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.mobEffectParam("sporeEffect", "minecraft:poison", "Spore Effect"),
            ParamDef.floatParam("aimRange", 16f, "Aim Range"),
            ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
            ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
            ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
            ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
            ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Spore Pulses"),
            ParamDef.floatParam("damage", 1.5f, "Damage Per Pulse"),
            ParamDef.intParam("sporeDurationTicks", 60, "Spore Effect Duration Per Pulse"),
            ParamDef.intParam("sporeAmplifier", 0, "Spore Effect Amplifier"),
            ParamDef.floatParam("popStrength", 0.35f, "Upward Pop Strength Per Pulse"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crimson_spore"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override handles the cast, no patch is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 16f));
        BlockState state = resolveState(params);
        // Clamp examples: growSteps 0 becomes 1 and 25 becomes 10. durationTicks 500 becomes 200
        // and -3 becomes 1. Both intervals are floored at 1, so a 0 never reaches the util. The
        // lambda drops elapsed and forwards the radius the util passes in, so pulse may see a
        // value other than the radius param.
        GroundTransformUtil.growHoldRevert(level, caster, origin,
            params.getFloat("radius", 3.5f),
            MAX_BLOCKS,
            state,
            Math.min(MAX_GROW_STEPS, Math.max(1, params.getInt("growSteps", 5))),
            Math.max(1, params.getInt("growIntervalTicks", 4)),
            Math.min(MAX_DURATION_TICKS, Math.max(1, params.getInt("durationTicks", 120))),
            Math.max(1, params.getInt("tickIntervalTicks", 25)),
            (lvl, c, center, radius, elapsed) -> pulse(lvl, c, params, center, radius));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:crimson_spore"));
        // resolveParticle can return null, and then the burst is skipped. Otherwise the burst is
        // sent 0.4 above the center on the second coordinate.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, params, particle);
        }
        float damage = params.getFloat("damage", 1.5f);
        String school = params.getString("school", "irons_spellbooks:nature");
        MobEffect sporeEffect = SpellMakerUtil.resolveMobEffect(
            params.getResourceLocation("sporeEffect", "minecraft:poison"));
        // A negative amplifier such as -2 is raised to 0, and the effect duration is kept at 1
        // tick or more.
        int sporeDuration = Math.max(1, params.getInt("sporeDurationTicks", 60));
        int sporeAmplifier = Math.max(0, params.getInt("sporeAmplifier", 0));
        float popStrength = params.getFloat("popStrength", 0.35f);
        List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, center, radius, caster);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            if (sporeEffect != null) {
                // A new effect instance is built for each target on each pulse, with the last two
                // constructor flags set to false and true.
                target.m_7292_(new MobEffectInstance(sporeEffect, sporeDuration, sporeAmplifier, false, true));
            }
            // A popStrength of zero or less skips the push. Otherwise popStrength is added only to
            // the second component of the vector from m_20184_, and the result is passed to
            // m_20256_.
            if (popStrength > 0f) {
                target.m_20256_(target.m_20184_().m_82520_(0, popStrength, 0));
                target.f_19864_ = true;
            }
        }
    }

    private static BlockState resolveState(ParamValues params) {
        ResourceLocation id = params.getResourceLocation("blockVisual", "minecraft:shroomlight");
        // The block comes from the item resolved for blockVisual. When that gives Blocks.f_50016_,
        // Blocks.f_50701_ is used instead, so an item with no matching block still yields a
        // fallback state.
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50701_;
        }
        return block.m_49966_();
    }
}
