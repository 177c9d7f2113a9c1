/*
 * Moves the caster straight through the nearest entity to a point beyond it, then after a short
 * delay damages that entity and knocks it along the same direction. cast computes the heading and
 * landing point, draws a particle line along the vault, moves the caster, and schedules kick
 * through DelayedTaskScheduler. kick checks again that both are alive and within 6 blocks before
 * dealing damage. The target and heading are captured at cast time, so the knockback direction
 * does not follow any movement during the delay.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Vaults the caster past the nearest target, then kicks it.
 */
public class VaultKickComboSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "vault_kick_combo";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Vault Kick";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<ParamDef>(List.of(
                ParamDef.particleParam("vaultParticle", "minecraft:cloud", "Vault Particle"),
                ParamDef.particleParam("kickParticle", "minecraft:crit", "Kick Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 5.0F, "Target Search Range"),
                ParamDef.floatParam("landDistance", 1.5F, "How Far Past the Target You Land"),
                ParamDef.intParam("kickDelayTicks", 3, "Ticks Between Landing and the Kick"),
                ParamDef.floatParam("kickDamage", 9.0F, "Kick Damage"),
                ParamDef.floatParam("kickKnockback", 0.9F, "Kick Knockback Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues vars) {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, vars)) {
            return;
        }

        // Only entities within range of the caster, 5 blocks by default, are candidates. If there
        // is none, the cast ends with no movement.
        LivingEntity target = SpellMakerUtil.findNearestLiving(
                world, caster.m_20182_(), vars.getFloat("range", 5.0F), caster);
        if (target == null) {
            return;
        }

        Vec3 from = caster.m_20182_();
        Vec3 towardTarget = target.m_20182_().m_82546_(caster.m_20182_());
        // The leap covers the distance to the target plus landDistance. For example, with a target
        // 4 blocks away and the default 1.5, the caster lands 5.5 blocks along the heading, 1.5
        // past the target.
        double leap = towardTarget.m_82553_() + vars.getFloat("landDistance", 1.5F);
        // A target standing almost at the caster's position gives no usable direction, so the
        // caster's look direction is used and the leap is just about landDistance.
        Vec3 heading = towardTarget.m_82556_() < 1.0E-4
                ? caster.m_20154_() : towardTarget.m_82541_();
        // The heading keeps its vertical part, so the landing height continues the line from the
        // caster through the target.
        Vec3 landing = caster.m_20182_().m_82549_(heading.m_82490_(leap));

        // from was saved before the move, so the line of 12 points runs from the old position to
        // the landing spot, 1.2 blocks above both ends.
        ParticleOptions vaultParticle = SpellMakerUtil.resolveParticle(
                vars.getResourceLocation("vaultParticle", "minecraft:cloud"));
        if (vaultParticle != null) {
            SpellMakerUtil.spawnParticleLine(world, vaultParticle,
                    from.m_82520_(0.0, 1.2, 0.0), landing.m_82520_(0.0, 1.2, 0.0), 12);
        }
        caster.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);

        // The delay is clamped to at least 1 tick, so the kick never lands on the same tick as the
        // vault.
        int delay = Math.max(1, vars.getInt("kickDelayTicks", 3));
        DelayedTaskScheduler.schedule(() -> kick(world, caster, vars, target, heading), delay);
    }

    private void kick(ServerLevel world, LivingEntity caster, ParamValues vars,
                      LivingEntity target, Vec3 heading) {
        if (!caster.m_6084_() || !target.m_6084_()) {
            return;
        }
        // Miss if the target has moved too far away before the kick lands.
        if (target.m_20182_().m_82554_(caster.m_20182_()) > 6.0) {
            return;
        }

        String school = vars.getString("school", "irons_spellbooks:evocation");
        ParticleOptions kickParticle = SpellMakerUtil.resolveParticle(
                vars.getResourceLocation("kickParticle", "minecraft:crit"));
        if (kickParticle != null) {
            // The burst is centred halfway up the target's height, using its m_20206_ value.
            SpellParticles.send(world, kickParticle,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                    10, 0.3, 0.3, 0.3, 0.03);
        }
        // Damage is applied before knockback, so the knockback velocity is added after the hit.
        SpellMakerUtil.applyDamage(world, caster, caster, target,
                vars.getFloat("kickDamage", 9.0F), school, vars);

        float knockback = vars.getFloat("kickKnockback", 0.9F);
        // A knockback of 0 leaves the target's velocity alone. Otherwise the push follows the
        // original vault direction, toward the caster's landing side. The upward part is a quarter
        // of the strength: at 0.9 that adds 0.9 along the heading and 0.225 up.
        if (knockback != 0.0F) {
            target.m_20256_(target.m_20184_().m_82520_(
                    heading.f_82479_ * knockback, 0.25 * knockback, heading.f_82481_ * knockback));
            target.f_19864_ = true;
        }
    }
}
