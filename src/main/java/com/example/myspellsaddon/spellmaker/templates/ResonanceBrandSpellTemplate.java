/*
 * Keeps a running charge count on one target across separate casts and turns it into an area burst
 * once enough charge has built up. Each cast finds the nearest living entity near a point ahead of
 * the caster, damages it, and adds one stack to a count in a static map keyed by the target's
 * UUID. The count carries over only if the previous stack was added recently enough; otherwise it
 * restarts at one. The map is keyed only by target, so stacks from different casters add to the
 * same count. When the count reaches the detonate threshold, every entity gathered around the
 * target takes damage scaled by the stacks, and the target's entry is deleted.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Resonance Brand — mark an enemy with rising resonance. Each hit adds one stack of charge
 * (a little particle burst + damage). Reach the detonate count before the stacks reset and you
 * trigger a resonant discharge: a radial burst scaled by the stacks spent.
 */
public class ResonanceBrandSpellTemplate implements SpellMakerTemplate {
    /** target -> {stacks, tick of the last application}. */
    private static final Map<UUID, long[]> BRANDS = new ConcurrentHashMap<>();

    @Override public String id() { return "resonance_brand"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Resonance Brand"; }

    @Override
    public List<ParamDef> params() {
        // The defaults here match the fallback values that cast passes to each getter, so a
        // missing value behaves like an untouched one.
        var params = new ArrayList<>(List.of(
                ParamDef.particleParam("stackParticle", "minecraft:witch", "Stack Particle"),
                ParamDef.particleParam("dischargeParticle", "minecraft:sonic_boom", "Discharge Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("acquireRange", 16f, "Enemy Acquire Range"),
                ParamDef.floatParam("hitDamage", 3f, "Damage Per Application"),
                ParamDef.intParam("detonateStacks", 4, "Stacks Needed to Discharge"),
                ParamDef.intParam("stackDecayTicks", 120, "Stacks Reset If Not Refreshed Within This"),
                ParamDef.floatParam("dischargeRadius", 4f, "Discharge AoE Radius"),
                ParamDef.floatParam("dischargePerStack", 7f, "Discharge Damage Per Stack Spent"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters go after this template's own parameters.
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, nothing below runs: there is no damage
        // and no stack change.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The search centre is the first vector plus the second one scaled by 2.0, so it is offset
        // two units from the first.
        Vec3 ahead = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, ahead,
                values.getFloat("acquireRange", 16f), caster);
        // If there is no target, nothing happens: no damage and no stack change.
        if (target == null) return;

        String school = values.getString("school", "irons_spellbooks:lightning");
        // Every application deals hitDamage before any stack logic runs, including the application
        // that triggers the discharge.
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("hitDamage", 3f), school, values);

        long now = level.m_46467_();
        // Decay is at least one tick. A stack survives when the gap is at most decay ticks: with
        // 120, a last stack at tick 1000 still counts at 1120 and is dropped at 1121.
        int decay = Math.max(1, values.getInt("stackDecayTicks", 120));
        long[] state = BRANDS.get(target.m_20148_());
        long stacks = (state != null && now - state[1] <= decay) ? state[0] : 0;
        stacks++;

        ParticleOptions stackParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("stackParticle", "minecraft:witch"));
        if (stackParticle != null) {
            // The burst scales with the charge: four particles per stack, so the third stack shows
            // 12, placed 0.3 above the target's height.
            SpellParticles.send(level, stackParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3,
                    target.m_20189_(), (int) (4 * stacks), 0.3, 0.2, 0.3, 0.02);
        }

        // The threshold is at least one. With the default 4, hits one to three only store stacks
        // and the fourth discharges; a threshold of 1 makes every hit discharge.
        if (stacks >= Math.max(1, values.getInt("detonateStacks", 4))) {
            float radius = values.getFloat("dischargeRadius", 4f);
            // Each victim takes dischargePerStack times the stacks spent, so the defaults give 7 ×
            // 4 = 28.
            float each = values.getFloat("dischargePerStack", 7f) * stacks;
            ParticleOptions discharge = SpellMakerUtil.resolveParticle(values.getResourceLocation("dischargeParticle",
                    "minecraft:sonic_boom"));
            if (discharge != null) {
                SpellParticles.send(level, discharge, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                        target.m_20189_(), 10, radius * 0.3, radius * 0.3, radius * 0.3, 0.05);
            }
            for (LivingEntity victim : SpellMakerUtil.gatherInRadius(level, target.m_20182_(), radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, each, school, values);
            }
            // The entry is removed, so the next hit on this target starts again at one stack.
            BRANDS.remove(target.m_20148_());
        } else {
            // A new array replaces the old one rather than changing it, and stores the count
            // together with the current tick for the next decay check.
            BRANDS.put(target.m_20148_(), new long[]{stacks, now});
        }
    }
}
