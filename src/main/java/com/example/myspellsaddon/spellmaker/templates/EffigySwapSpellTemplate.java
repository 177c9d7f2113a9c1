package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * EFFIGY SWAP — the caster trades places with the nearest living entity within {@code maxRange}. Each keeps
 * its own facing; both lose their velocity and fall distance. The swap is instantaneous.
 *
 * The spell finds its own nearest entity rather than relying on a prior targeting step. Honors Bound Spell
 * Override. Both ends of the swap get a particle burst, and the swapped entity can take damage and a
 * disorient effect.
 */
public class EffigySwapSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "effigy_swap"; }
    @Override public String displayName() { return "Effigy Swap"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Swap Particle"),
                ParamDef.floatParam("maxRange", 10f, "Max Target Range"),
                ParamDef.floatParam("swapDamage", 0f, "Damage Dealt to Target on Swap"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.boolParam("disorientTarget", true, "Apply Disorient Effect to Swapped Target"),
                ParamDef.mobEffectParam("disorientEffect", "minecraft:nausea", "Disorient Effect"),
                ParamDef.intParam("disorientTicks", 60, "Disorient Duration (ticks)"),
                ParamDef.intParam("disorientAmplifier", 0, "Disorient Amplifier"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float maxRange = values.getFloat("maxRange", 10f);
        float swapDamage = values.getFloat("swapDamage", 0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        boolean disorientTarget = values.getBoolean("disorientTarget", true);
        // Negative durations and amplifiers are clamped to 0; a duration of 0 then skips the
        // effect below.
        int disorientTicks = Math.max(0, values.getInt("disorientTicks", 60));
        int disorientAmplifier = Math.max(0, values.getInt("disorientAmplifier", 0));
        MobEffect disorientEffect = SpellMakerUtil.resolveMobEffect(
                values.getResourceLocation("disorientEffect", "minecraft:nausea"));
        ParticleOptions pk = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        // The search is centered on the caster and excludes it; any living entity qualifies, not
        // only enemies.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        if (target == null) return; // nothing in range to swap with

        // Both positions and rotations are captured before either entity moves, so the second
        // teleport uses the caster's original spot.
        Vec3 casterPos = caster.m_20182_();
        Vec3 targetPos = target.m_20182_();
        float casterYaw = caster.m_146908_();
        float casterPitch = caster.m_146909_();
        float targetYaw = target.m_146908_();
        float targetPitch = target.m_146909_();

        // Particle burst at both positions before the swap.
        spawnSwapParticles(level, values, pk, casterPos, caster.m_20206_());
        spawnSwapParticles(level, values, pk, targetPos, target.m_20206_());

        // Swap positions; each entity keeps its own rotation.
        caster.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        // Rotations are set back right after each teleport so each entity keeps its own facing.
        caster.m_146922_(casterYaw); caster.m_146926_(casterPitch);
        target.m_6021_(casterPos.f_82479_, casterPos.f_82480_, casterPos.f_82481_);
        target.m_146922_(targetYaw); target.m_146926_(targetPitch);

        // Velocity and fall distance are cleared so neither carries momentum or pending fall
        // damage into the new spot.
        caster.m_20256_(Vec3.f_82478_);
        target.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0f;
        target.f_19789_ = 0f;

        // The default damage of 0 skips the hit entirely.
        if (swapDamage > 0f) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, swapDamage, school, values);
        }

        // Needs the toggle on, a positive duration and an effect id that resolved; any one failing
        // skips it.
        if (disorientTarget && disorientTicks > 0 && disorientEffect != null) {
            target.m_7292_(new MobEffectInstance(disorientEffect, disorientTicks, disorientAmplifier, false, true));
        }
    }

    /** A small particle burst at one end of the swap, centered on the entity's mid-height. */
    private void spawnSwapParticles(ServerLevel level, ParamValues values,
                                    ParticleOptions pk, Vec3 pos, double height) {
        if (pk == null) return;
        SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + height * 0.5, pos.f_82481_, values, pk);
    }
}
