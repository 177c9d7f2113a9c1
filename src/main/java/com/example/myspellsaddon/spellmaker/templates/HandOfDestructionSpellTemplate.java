/*
 * Two-phase area spell centred on the caster's position at cast time: a pull that runs once per
 * tick for pullTicks ticks, then a single blast whose damage scales with distance. pullTick
 * reschedules itself through DelayedTaskScheduler, nudging every mob within pullRadius
 * horizontally toward the fixed centre and drawing a shrinking ring, and calls blast on the tick
 * it reaches pullTicks. If the caster dies during the pull, the chain stops and the blast never
 * happens.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Pull every mob in a large radius toward the cast point for a wind-up, then a massive AoE whose damage falls off from the centre to the edge. */
public class HandOfDestructionSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "hand_of_destruction";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Hand of Destruction";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new java.util.ArrayList<>(List.of(ParamDef.particleParam("particle", "minecraft:reverse_portal", "Pull Particle"), ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"), ParamDef.floatParam("pullRadius", 16F, "Pull Radius"), ParamDef.intParam("pullTicks", 60, "Pull Duration Before the Blast (ticks)"), ParamDef.floatParam("pullStrength", 0.07F, "Pull Strength Per Tick"), ParamDef.floatParam("blastRadius", 18F, "Blast Radius"), ParamDef.floatParam("maxDamage", 40F, "Damage at the Centre"), ParamDef.floatParam("minDamage", 2F, "Damage at the Edge")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        // The centre is captured once, so the caster moving during the pull does not move the pull
        // or the blast.
        Vec3 hand = caster.m_20182_();
        SpellMakerUtil.playSoundId(level, hand, "minecraft:entity.wither.spawn", 0.8F, 1.4F);
        // pullTicks is floored at 1, so at least one scheduled step runs before the blast.
        pullTick(level, caster, params, hand, 0, Math.max(1, params.getInt("pullTicks", 60)));
    }

    private void pullTick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 hand, int tick, int pullTicks) {
        if (!caster.m_6084_())
            return;
        if (tick >= pullTicks) {
            blast(level, caster, params, hand);
            return;
        }
        float pullRadius = params.getFloat("pullRadius", 16F);
        float pullStrength = params.getFloat("pullStrength", 0.07F);
        for (LivingEntity mob : SpellMakerUtil.gatherInRadius(level, hand, pullRadius, caster)) {
            Vec3 toHand = hand.m_82546_(mob.m_20182_());
            Vec3 planar = new Vec3(toHand.f_82479_, 0, toHand.f_82481_);
            // Mobs within 0.5 block horizontally (squared length 0.25) are not pulled, so a
            // near-zero vector is never normalised.
            if (planar.m_82556_() > 0.25) {
                // The pull is added to the mob's current motion on X and Z only; it does not
                // replace that motion.
                Vec3 pull = planar.m_82541_().m_82490_(pullStrength);
                mob.m_20256_(mob.m_20184_().m_82520_(pull.f_82479_, 0, pull.f_82481_));
                mob.f_19864_ = true;
            }
        }
        if (tick % 2 == 0) {
            net.minecraft.core.particles.ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:reverse_portal"));
            // The pull ring shrinks toward the centre, restarting every 20 ticks, to show the telegraph.
            double frac = 1.0 - (tick % 20) / 20.0;
            // With radius 16 the ring is drawn at 16 on tick 0 and at 8 on tick 10, using max(12,
            // radius * frac * 4) points, so 64 and then 32. The radius is floored at 0.5.
            SpellMakerUtil.spawnParticleRing(level, particle, hand, Math.max(0.5, pullRadius * frac), Math.max(12, (int) (pullRadius * frac * 4)));
        }
        DelayedTaskScheduler.schedule(() -> pullTick(level, caster, params, hand, tick + 1, pullTicks), 1);
    }

    private void blast(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 hand) {
        float radius = Math.max(1F, params.getFloat("blastRadius", 18F));
        float maxDamage = params.getFloat("maxDamage", 40F);
        float minDamage = params.getFloat("minDamage", 2F);
        String school = params.getString("school", "irons_spellbooks:blood");
        for (LivingEntity mob : SpellMakerUtil.gatherInRadius(level, hand, radius, caster)) {
            // The distance fraction is capped at 1, and damage falls linearly from maxDamage to
            // minDamage. A mob 9 from the centre of an 18-radius blast takes 40 + (2 - 40) * 0.5 =
            // 21.
            double frac = Math.min(1.0, mob.m_20182_().m_82554_(hand) / radius);
            SpellMakerUtil.applyDamage(level, caster, caster, mob, (float) (maxDamage + (minDamage - maxDamage) * frac), school, params);
        }
        // This burst uses a fixed particle type regardless of params.
        com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123812_, hand.f_82479_, hand.f_82480_ + 0.5, hand.f_82481_, 2, 1, 0.2, 1, 0);
        net.minecraft.core.particles.ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:reverse_portal"));
        // The configured particle burst is skipped when the particle id does not resolve.
        if (particle != null)
            SpellMakerUtil.sendParticleBurst(level, hand.f_82479_, hand.f_82480_ + 1, hand.f_82481_, params, particle);
        SpellMakerUtil.playSoundId(level, hand, "minecraft:entity.generic.explode", 3.0F, 0.5F);
    }
}
