/*
 * Marks the living entity nearest the aim point, optionally blinks the caster behind it, and after
 * markTicks pops the mark. The pop deals base damage plus a share of the health the target lost in
 * the meantime. cast records the target's m_21223_ at mark time and passes it into markTick.
 * markTick re-runs every tick through DelayedTaskScheduler, drawing a shrinking ring every third
 * tick, until elapsed reaches the duration. It then computes the echo damage, applies it with
 * particles and sound, and stops. If either entity fails m_6084_ before then, the chain ends with
 * no pop.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DeathMarkSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "death_mark"; }
    @Override public TemplateCategory category() { return TemplateCategory.SIGNATURE; }
    @Override public String displayName() { return "Death Mark"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Mark Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 20f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 5f, "Radius Around the Aimed Point to Find the Target"),
                ParamDef.boolParam("blinkBehind", true, "Blink Behind the Target"),
                ParamDef.intParam("markTicks", 60, "Mark Duration (ticks)"),
                ParamDef.floatParam("baseDamage", 6f, "Base Damage When the Mark Pops"),
                ParamDef.floatParam("echoPercent", 50f, "% of Health Lost While Marked Dealt Again")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 20f)),
                params.getFloat("searchRadius", 5f), caster);
        if (target == null) return;

        if (params.getBoolean("blinkBehind", true)) {
            // The direction is taken from the target's m_20154_ with its middle component dropped.
            // A near-zero result, such as when the vector points almost straight along that axis,
            // falls back to (0, 0, 1) so there is always a direction to normalise.
            Vec3 behind = new Vec3(target.m_20154_().f_82479_, 0, target.m_20154_().f_82481_);
            if (behind.m_82556_() < 0.0001) behind = new Vec3(0, 0, 1);
            behind = behind.m_82541_();
            // The caster goes 1.5 blocks opposite that direction from the target, passed through
            // groundSnap.
            Vec3 dest = SpellMakerUtil.groundSnap(level, caster, target.m_20182_().m_82546_(behind.m_82490_(1.5)));
            // These particles are sent before m_6021_ moves the caster, so they mark the spot
            // being left.
            SpellParticles.send(level, ParticleTypes.f_123755_,
                    caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), 12, 0.3, 0.5, 0.3, 0.01);
            caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
            caster.f_19789_ = 0;
        }

        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.wither.ambient", 0.8f, 1.6f);
        // Health is sampled here, after any blink, and the duration is clamped to at least one
        // tick.
        markTick(level, caster, params, target, target.m_21223_(), 0, Math.max(1, params.getInt("markTicks", 60)));
    }

    private void markTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          LivingEntity target, float healthAtStart, int elapsed, int duration) {
        // This alive check runs before the pop check, so a target killed during the mark gets no
        // echo damage.
        if (!caster.m_6084_() || !target.m_6084_()) return;

        if (elapsed >= duration) {
            // Example: 40 health at mark time and 28 now gives a loss of 12, so the echo is 6 + 12
            // × 50 / 100 = 12. Healing past the start value is clamped to 0, so the pop never
            // drops below baseDamage.
            float lostHealth = Math.max(0f, healthAtStart - target.m_21223_());
            float echoDamage = params.getFloat("baseDamage", 6f) + lostHealth * params.getFloat("echoPercent", 50f) / 100f;
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, echoDamage, params.getString("school", "irons_spellbooks:eldritch"), params);

            ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:squid_ink"));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), params, particle);
            }
            SpellParticles.send(level, ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 3, 0.4, 0.4, 0.4, 0);
            SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.player.attack.crit", 1.5f, 0.5f);
            return;
        }

        // The ring is drawn on elapsed 0, 3, 6 and so on, to limit particle traffic.
        if (elapsed % 3 == 0) {
            ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:squid_ink"));
            Vec3 markCenter = target.m_20182_().m_82520_(0, target.m_20206_() + 0.3, 0);
            // The radius shrinks linearly from 1.5 at the start toward 0.3 at the pop; at elapsed
            // 30 of 60 it is 0.9.
            double radius = 1.2 * (1.0 - elapsed / (double) duration) + 0.3;
            SpellMakerUtil.spawnParticleRing(level, particle, markCenter, radius, 8);
        }
        DelayedTaskScheduler.schedule(() -> markTick(level, caster, params, target, healthAtStart, elapsed + 1, duration), 1);
    }
}
