/*
 * Charges the caster horizontally in their look direction over a set number of ticks while adding
 * a temporary knockback-resistance modifier, damaging what it passes through. The cast computes a
 * flattened, normalized direction and a per-tick step length, then hands off to chargeTick.
 * chargeTick moves the caster one step and reschedules itself one tick later until the step count
 * runs out, the caster dies or a block is in the way. A per-charge hit set is passed from step to
 * step so each target is damaged once. A static token map ties the modifier's delayed removal to
 * the caster's latest cast.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * A fast horizontal charge in the look direction with a brief window of hyper armor. Every
 * enemy along the charge path is damaged and given the Fear-Standin effect (plus a
 * short blindness). Optionally stacks a damage-over-time on top.
 */
public class UnstoppableChargeSpellTemplate implements SpellMakerTemplate {

    /** Stable UUID so the hyper armor modifier can be replaced and removed later. */
    private static final UUID HYPER_ARMOR_MODIFIER_ID = UUID.fromString("2b9d7e4a-6f1c-4a3d-8e2b-5c7a9f0d1e2b");
    /** Latest cast per caster, so only that cast's removal task takes the hyper armor off. */
    private static final Map<LivingEntity, Object> CURRENT_CAST = new WeakHashMap<>();

    @Override public String id() { return "unstoppable_charge"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }

    @Override public String displayName() { return "Unstoppable Charge"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only params
        // are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("chargeParticle", "minecraft:crit", "Charge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("chargeDistance", 8.0f, "Charge Distance"),
                ParamDef.intParam("chargeDurationTicks", 10, "Ticks the Charge Takes to Cover That Distance"),
                ParamDef.floatParam("chargeThickness", 1.5f, "Charge Contact Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage to Everyone Hit Along the Charge"),
                ParamDef.mobEffectParam("fearEffect", "minecraft:weakness", "Fear-Standin Effect"),
                ParamDef.intParam("fearDurationTicks", 40, "Fear-Standin Effect Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        // When the override helper reports true, none of the charge runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;

        // Clamped to at least 1 so the division into a per-tick step below can never be by zero.
        int durationTicks = Math.max(1, p.getInt("chargeDurationTicks", 10));
        // The two extra ticks keep the armor on slightly past the final step.
        applyHyperArmor(entity, durationTicks + 2);

        Vec3 look = entity.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero flat vector, which cannot be
        // normalized, so the charge falls back to the +Z axis.
        if (horizontal.m_82556_() < 1.0E-4) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();
        // With the defaults, 8 blocks over 10 ticks gives a step of 0.8 blocks per tick.
        double stepDistance = p.getFloat("chargeDistance", 8.0f) / durationTicks;

        // Starts at step 0 with an empty hit set, which every later step shares.
        chargeTick(level, entity, p, horizontal, stepDistance, new HashSet<>(), 0, durationTicks);
    }

    /** Knockback immunity that is removed again after the given number of ticks. */
    private void applyHyperArmor(LivingEntity entity, int ticks) {
        // Entities without this attribute get no armor and no removal task.
        AttributeInstance attr = entity.m_21051_(Attributes.f_22278_);
        if (attr == null) return;
        // Any modifier left by an earlier cast is removed first, so recasting replaces it rather
        // than stacking a second one with the same id.
        if (attr.m_22111_(HYPER_ARMOR_MODIFIER_ID) != null) attr.m_22120_(HYPER_ARMOR_MODIFIER_ID);
        attr.m_22118_(new AttributeModifier(HYPER_ARMOR_MODIFIER_ID, "myspellsaddon:unstoppable_charge_hyper_armor",
                1.0, AttributeModifier.Operation.ADDITION));
        // A fresh token per cast: if the caster recasts before this removal fires, the map holds
        // the newer token and this task does nothing, leaving removal to the newer cast.
        Object token = new Object();
        CURRENT_CAST.put(entity, token);
        DelayedTaskScheduler.schedule(() -> {
            if (CURRENT_CAST.get(entity) != token) return;
            // Looked up again at removal time rather than reusing the earlier instance.
            AttributeInstance a = entity.m_21051_(Attributes.f_22278_);
            if (a != null) a.m_22120_(HYPER_ARMOR_MODIFIER_ID);
        }, Math.max(1, ticks));
    }

    /** One step of the charge: move, hit everything in the path, then reschedule itself. */
    private void chargeTick(ServerLevel level, LivingEntity entity, ParamValues p, Vec3 horizontal,
                            double stepDistance, Set<LivingEntity> hitAlready, int tickIndex, int totalTicks) {
        // Stops when the caster is dead or all steps are done; the step is checked before moving,
        // so a charge of N ticks makes at most N moves.
        if (!entity.m_6084_() || tickIndex >= totalTicks) return;

        Vec3 start = entity.m_20182_();
        Vec3 end = start.m_82549_(horizontal.m_82490_(stepDistance));
        // The charge ends when the swept box of this step would run into a solid block.
        if (!level.m_45756_(entity, entity.m_20191_().m_82369_(horizontal.m_82490_(stepDistance)))) return;
        // The caster is placed directly at the step's end point instead of being given velocity.
        entity.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);

        // Resolved again each step; an unresolvable particle id yields null and the step simply
        // shows no particles.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("chargeParticle", "minecraft:crit"));
        if (particle != null) {
            SpellParticles.send(level, particle, end.f_82479_, end.f_82480_ + 0.3, end.f_82481_,
                    6, 0.3, 0.2, 0.3, 0.02);
        }

        // Thickness is floored at 0.3 so the contact line never collapses to nothing.
        float thickness = Math.max(0.3f, p.getFloat("chargeThickness", 1.5f));
        float damage = p.getFloat("damage", 12.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        MobEffect fear = SpellMakerUtil.resolveMobEffect(p.getResourceLocation("fearEffect", "minecraft:weakness"));
        int fearDuration = Math.max(1, p.getInt("fearDurationTicks", 40));

        // Only the segment covered by this step is searched, so targets are found along the whole
        // path as the steps add up.
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, start, end, entity, thickness)) {
            if (!hitAlready.add(hit)) continue;   // each enemy is only hit once per charge
            SpellMakerUtil.applyDamage(level, entity, entity, hit, damage, school, p);
            if (fear != null) {
                hit.m_7292_(new MobEffectInstance(fear, fearDuration, 0, false, true));
            }
            // Blindness is capped at 20 ticks: a 40-tick fear gives 20 ticks of blindness, a
            // 10-tick fear gives 10.
            hit.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Math.min(fearDuration, 20), 0, false, true));
        }

        // Reschedules one tick later with the same direction, step length and hit set.
        DelayedTaskScheduler.schedule(() ->
                chargeTick(level, entity, p, horizontal, stepDistance, hitAlready, tickIndex + 1, totalTicks), 1);
    }
}
