/*
 * Puppeteer spell template: the cast picks the living entity nearest the caster within maxRange,
 * draws a particle line to it, and then runs controlTick once per tick for controlDurationTicks
 * calls. Each call aims at a point controlPointDistance ahead of the caster along m_20154_ from
 * m_146892_, so the target follows wherever the caster points, and replaces the target's
 * horizontal velocity with a push toward that point. The loop ends early once the caster or the
 * target fails the m_6084_ check.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

/**
 * Locks onto the nearest living entity around the caster; for the duration the target is
 * forced to walk wherever the caster aims.
 */
public class PuppeteerSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "puppeteer"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Puppeteer"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("hookParticle", "minecraft:crimson_spore", "Hook/Control Particle"),
                ParamDef.floatParam("maxRange", 12f, "Max Target Range"),
                ParamDef.intParam("controlDurationTicks", 60, "Control Duration (ticks)"),
                ParamDef.floatParam("pullStrength", 0.25f, "Forced Movement Strength Per Tick"),
                ParamDef.floatParam("controlPointDistance", 15f, "Distance Ahead of Caster's Look to Steer Toward"),
                ParamDef.boolParam("lockTargetYRot", true, "Force Target to Face Movement Direction")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float maxRange = params.getFloat("maxRange", 12f);
        int controlDuration = Math.max(1, params.getInt("controlDurationTicks", 60));
        ParticleOptions hookParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("hookParticle", "minecraft:crimson_spore"));

        // When nothing is in range, no control starts.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        if (target == null) return;

        if (hookParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, hookParticle, caster.m_146892_(), target.m_20182_(), 10);
        }
        controlTick(level, caster, target, params, controlDuration);
    }

    private void controlTick(ServerLevel level, LivingEntity caster, LivingEntity target,
                             ParamValues params, int remaining) {
        // remaining drops by one per call, so a duration of 60 gives 60 steering ticks.
        if (remaining <= 0 || !caster.m_6084_() || !target.m_6084_()) return;

        float pullStrength = params.getFloat("pullStrength", 0.25f);
        float controlPointDist = params.getFloat("controlPointDistance", 15f);
        boolean lockYRot = params.getBoolean("lockTargetYRot", true);
        ParticleOptions hookParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("hookParticle", "minecraft:crimson_spore"));

        net.minecraft.world.phys.Vec3 controlPoint = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(controlPointDist));
        net.minecraft.world.phys.Vec3 toControl = controlPoint.m_82546_(target.m_20182_());
        // Steering is skipped when the target is practically at the control point, where the
        // offset's direction would be meaningless.
        if (toControl.m_82556_() > 1.0e-4) {
            // The full 3D offset is normalized, so height difference reduces horizontal speed: an
            // offset of (3, 4, 0) becomes (0.6, 0.8, 0), and at strength 0.25 the target moves
            // 0.15 along x.
            net.minecraft.world.phys.Vec3 pull = toControl.m_82541_().m_82490_(pullStrength);
            // Only steer horizontally; the target keeps its own vertical motion.
            target.m_20334_(pull.f_82479_, target.m_20184_().f_82480_, pull.f_82481_);
            target.f_19864_ = true;
            target.f_19789_ = 0f;
            if (lockYRot) {
                // Yaw is atan2(-dx, dz) in degrees: a control point straight along +z gives 0 and
                // one along +x gives -90; the same value goes to all three rotation fields so they
                // agree.
                float yRot = (float) Math.toDegrees(Math.atan2(-toControl.f_82479_, toControl.f_82481_));
                target.m_146922_(yRot);
                target.f_20883_ = yRot;
                target.f_20885_ = yRot;
            }
        }

        if (hookParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, hookParticle, caster.m_146892_(), target.m_20182_(), 6);
        }

        DelayedTaskScheduler.schedule(() ->
                controlTick(level, caster, target, params, remaining - 1), 1);
    }
}
