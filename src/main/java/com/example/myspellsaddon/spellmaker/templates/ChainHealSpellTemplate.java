/*
 * Heals a chain of entities outward from the caster in a single synchronous pass. The caster gets
 * the full amount. Each jump then takes the nearest not-yet-healed entity within jumpRange of the
 * last healed entity and heals it for the previous amount times falloff. The healed list is also
 * the exclusion list passed to nearestUnvisited, so no entity is healed twice.
 */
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Support template: heals the caster, then jumps to the nearest unhealed targets in range with diminishing heal output. */
public class ChainHealSpellTemplate implements SpellMakerTemplate {
    /**
     * This caps jumpCount, so one cast heals at most 13 entities, counting the caster.
     */
    private static final int MAX_JUMPS = 12;

    public String id() { return "chain_heal"; }
    public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    public String displayName() { return "Chain Heal"; }

    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:heart", "Particle"),
                ParamDef.floatParam("healAmount", 10F, "Base Heal Amount"),
                ParamDef.intParam("jumpCount", 4, "Jump Count"),
                ParamDef.floatParam("jumpRange", 8F, "Jump Range"),
                ParamDef.floatParam("falloff", 0.75F, "Heal Falloff Per Jump")));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:heart"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float base = params.getFloat("healAmount", 10F);
        // jumpCount is clamped to 0–12, and 0 heals only the caster.
        int jumps = Math.min(MAX_JUMPS, Math.max(0, params.getInt("jumpCount", 4)));
        float jumpRange = params.getFloat("jumpRange", 8F);
        float falloff = params.getFloat("falloff", 0.75F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:heart"));

        List<LivingEntity> healed = new ArrayList<>();
        healed.add(caster);
        Vec3 anchor = caster.m_20182_();
        float output = base;
        healAndShow(level, params, caster, output, particle);
        for (int i = 0; i < jumps; i++) {
            // The search centres on the previous target rather than the caster, so the chain can
            // travel beyond the initial jumpRange. It ends early when no unvisited candidate
            // remains.
            LivingEntity next = nearestUnvisited(level, anchor, jumpRange, caster, healed);
            if (next == null) break;
            // Falloff compounds per jump: with 10 and 0.75 the jumps heal 7.5, then 5.625, then
            // about 4.22.
            output *= falloff;
            if (particle != null)
                SpellMakerUtil.spawnParticleLine(level, particle, anchor, next.m_20182_(), 8);
            healAndShow(level, params, next, output, particle);
            healed.add(next);
            anchor = next.m_20182_();
        }
    }

    private void healAndShow(ServerLevel level, ParamValues params, LivingEntity target, float amount, ParticleOptions particle) {
        // A non-positive amount skips healing but still shows particles.
        if (amount > 0) target.m_5634_(amount);
        if (particle != null)
            SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), params, particle);
    }

    /**
     * Scans the candidates linearly and keeps the one with the smallest squared distance from from
     * that is not in visited. It returns null when there is no such candidate.
     */
    private LivingEntity nearestUnvisited(ServerLevel level, Vec3 from, double range, LivingEntity caster, List<LivingEntity> visited) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, from, range, caster)) {
            if (visited.contains(candidate)) continue;
            double dist = candidate.m_20182_().m_82557_(from);
            if (dist < bestDist) { bestDist = dist; best = candidate; }
        }
        return best;
    }
}
