/*
 * Breathes a cone that damages each entity in it and gives it one of five afflictions, tracked per
 * target as a bitmask. cast gathers entities within coneRange and keeps those whose direction from
 * the m_146892_() position lies within half the cone angle of the look vector. It damages each of
 * them and calls afflict. afflict reads the mask and expiry tick from the target's persistent data
 * and picks a head index, preferring unset bits when favorNewAfflictions is true. It applies that
 * head's effects and sets its bit. Once all five bits are set it deals broodPowerDamage and clears
 * the mask. NAMES, COLORS and the applyAffliction switch all share the head index 0-4.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A cone of breath that inflicts one of five afflictions by color (blue, black, red,
 * green, bronze). Once a target has suffered all five, "brood power" bursts on it for
 * heavy damage and the count restarts. Tracking is per target (mask stored on the
 * target, expiring after the affliction duration).
 */
public class BroodAfflictionsSpellTemplate implements SpellMakerTemplate {

    /**
     * Names the compound inside the target's persistent data that holds "mask" and "expires".
     */
    private static final String DATA_KEY = "myspellsaddon:broodAfflictions";
    /**
     * Five low bits, one per head index. Bit i is set once affliction i has landed since the last
     * reset.
     */
    private static final int ALL = 0b11111;
    /**
     * Only the length of this array is read here, as the number of heads.
     */
    private static final String[] NAMES = {"Blue", "Black", "Red", "Green", "Bronze"};
    /**
     * Dust colours indexed by head, used for the per-hit puff and the burst.
     */
    private static final DustParticleOptions[] COLORS = {
            new DustParticleOptions(new Vector3f(0.2f, 0.4f, 1.0f), 1.3f),
            new DustParticleOptions(new Vector3f(0.1f, 0.1f, 0.1f), 1.3f),
            new DustParticleOptions(new Vector3f(1.0f, 0.1f, 0.1f), 1.3f),
            new DustParticleOptions(new Vector3f(0.2f, 0.9f, 0.2f), 1.3f),
            new DustParticleOptions(new Vector3f(0.8f, 0.55f, 0.2f), 1.3f)
    };

    @Override public String id() { return "brood_afflictions"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Brood Afflictions"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:dragon_breath", "Breath Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("coneRange", 8f, "Breath Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 70f, "Breath Cone Width (degrees)"),
                ParamDef.floatParam("breathDamage", 4f, "Breath Damage"),
                ParamDef.intParam("afflictionDurationTicks", 300, "Affliction Duration (ticks)"),
                ParamDef.boolParam("favorNewAfflictions", true,
                        "Prefer Afflictions the Target Doesn't Have Yet"),
                ParamDef.floatParam("broodPowerDamage", 24f, "Brood Power Burst Damage (all five)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:dragon_breath"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float range = params.getFloat("coneRange", 8f);
        // Example: 70 degrees gives a half-angle of 35 and a cutoff of about 0.819. Targets whose
        // unit direction dotted with forward is below that are outside the cone.
        double cosCutoff = Math.cos(Math.toRadians(params.getFloat("coneAngleDegrees", 70f) / 2.0));
        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_().m_82541_();

        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), range, caster)) {
            // The target's direction is taken to its mid-height rather than its feet.
            Vec3 toward = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(origin);
            // A target at the origin itself is skipped so the zero vector is never normalized.
            if (toward.m_82556_() < 0.0001) continue;
            if (forward.m_82526_(toward.m_82541_()) < cosCutoff) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e,
                    params.getFloat("breathDamage", 4f),
                    params.getString("school", "irons_spellbooks:eldritch"), params);
            afflict(level, caster, params, e);
        }
        ParticleOptions breath = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:dragon_breath"));
        // If the particle does not resolve, the cone still deals damage and plays its sound but
        // shows no breath.
        if (breath != null) {
            for (int i = 1; i <= 8; i++) {
                Vec3 p = origin.m_82549_(forward.m_82490_(range * i / 8.0));
                // The spread widens with distance. At range 8, step 8 and 70 degrees it is 0.2 + 8
                // × tan 35° × 0.5, about 3.0.
                double spread = 0.2 + range * i / 8.0 * Math.tan(Math.acos(cosCutoff)) * 0.5;
                SpellParticles.send(level, breath, p.f_82479_, p.f_82480_, p.f_82481_, 6, spread, spread * 0.5, spread, 0.01);
            }
        }
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.ender_dragon.shoot", 1.2f, 0.8f);
    }

    private void afflict(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target) {
        CompoundTag tag = target.getPersistentData().m_128469_(DATA_KEY);
        long now = level.m_46467_();
        // The mask resets once the last affliction's duration has run out.
        int mask = tag.m_128454_("expires") > now ? tag.m_128451_("mask") : 0;
        int duration = Math.max(1, params.getInt("afflictionDurationTicks", 300));
        int head;
        // Because the mask is not ALL here, missing is never empty, so the random bound below is
        // always positive.
        if (params.getBoolean("favorNewAfflictions", true) && mask != ALL) {
            List<Integer> missing = new ArrayList<>();
            for (int i = 0; i < NAMES.length; i++) if ((mask & (1 << i)) == 0) missing.add(i);
            // Example: mask 0b00101 leaves heads 1, 3 and 4 to choose from, each equally likely.
            head = missing.get(level.f_46441_.m_188503_(missing.size()));
        } else {
            // With the preference off, or with a full mask, any of the five can repeat. Completing
            // the set may then take more hits.
            head = level.f_46441_.m_188503_(NAMES.length);
        }
        applyAffliction(target, head, duration);
        mask |= (1 << head);

        SpellParticles.send(level, COLORS[head], target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), 12, target.m_20205_() * 0.4, target.m_20206_() * 0.3,
                target.m_20205_() * 0.4, 0.0);

        // The burst fires on the same hit that sets the fifth bit.
        if (mask == ALL) {
            // Brood power: all five converge into a burst, then the count restarts.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("broodPowerDamage", 24f),
                    params.getString("school", "irons_spellbooks:eldritch"), params);
            for (DustParticleOptions c : COLORS) {
                SpellParticles.send(level, c, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                        10, 0.5, 0.6, 0.5, 0.0);
            }
            SpellParticles.send(level, ParticleTypes.f_123813_, target.m_20185_(),
                    target.m_20186_() + 1, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            SpellMakerUtil.playSoundId(level, target.m_20182_(),
                    "minecraft:entity.ender_dragon.growl", 1.0f, 1.4f);
            // After the burst the mask is stored as empty, so the count starts over.
            mask = 0;
        }
        tag.m_128405_("mask", mask);
        // The expiry runs from this hit, so each new affliction extends the window for the whole
        // mask.
        tag.m_128356_("expires", now + duration);
        target.getPersistentData().m_128365_(DATA_KEY, tag);
    }

    /**
     * Maps a head index to its effect and amplifier. Heads 0-3 apply one effect for the full
     * duration. Any other index applies two effects for at most 40 ticks.
     */
    private static void applyAffliction(LivingEntity target, int head, int duration) {
        MobEffect effect;
        int amplifier;
        int time = duration;
        switch (head) {
            case 0 -> { effect = MobEffects.f_19597_; amplifier = 1; }
            case 1 -> { effect = MobEffects.f_19613_; amplifier = 1; }
            case 2 -> { effect = MobEffects.f_19615_; amplifier = 0; }
            case 3 -> { effect = MobEffects.f_19614_; amplifier = 0; }
            default -> { // Bronze: a near-standstill pair of effects, capped at 40 ticks.
                // Example: a duration of 300 becomes 40, while a duration of 20 stays 20.
                time = Math.min(duration, 40);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, time, 4, false, true));
                effect = MobEffects.f_19597_; amplifier = 9;
            }
        }
        target.m_7292_(new MobEffectInstance(effect, time, amplifier, false, true));
    }
}
