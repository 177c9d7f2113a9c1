/*
 * Chains damage from a first target through up to MAX_JUMPS further targets, drawing each link as
 * a jagged particle arc. cast() finds the first target near a point two blocks ahead of the
 * caster. It then repeatedly asks nearestUnvisited for the closest entity within jumpRange of the
 * last target, multiplying damage by falloff before each jump. The hit list is the only state
 * carried through the loop, and it stops the chain from returning to an entity already struck.
 * drawArc only draws and never deals damage.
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

public class ArcLightningSpellTemplate implements SpellMakerTemplate {

    /**
     * This is the upper bound on jumps after the first hit. It also appears in the jumpCount
     * label, so the shown text follows this value.
     */
    private static final int MAX_JUMPS = 12;

    @Override public String id() { return "arc_lightning"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Arc Lightning"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Arc Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("firstTargetRange", 16f, "Range to First Target"),
                ParamDef.intParam("jumpCount", 4, "Jump Count (capped at " + MAX_JUMPS + ")"),
                ParamDef.floatParam("jumpRange", 7f, "Jump Range"),
                ParamDef.floatParam("damage", 9f, "First Hit Damage"),
                ParamDef.floatParam("falloff", 0.8f, "Damage Multiplier Per Jump"),
                ParamDef.floatParam("arcJitter", 0.4f, "Arc Visual Jaggedness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float firstRange = v.getFloat("firstTargetRange", 16f);
        // jumpCount is clamped to the range 0 to MAX_JUMPS. A value of 0 hits only the first
        // target, and a value of 20 becomes 12.
        int jumpCount = Math.min(MAX_JUMPS, Math.max(0, v.getInt("jumpCount", 4)));
        float jumpRange = v.getFloat("jumpRange", 7f);
        float falloff = v.getFloat("falloff", 0.8f);
        String school = v.getString("school", "irons_spellbooks:lightning");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:electric_spark"));

        LivingEntity first = SpellMakerUtil.findNearestLiving(level, caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2)),
                firstRange, caster);
        // With no target in range, no arc is drawn and no damage is dealt.
        if (first == null) return;

        List<LivingEntity> hit = new ArrayList<>();
        hit.add(first);
        Vec3 from = caster.m_146892_();
        // Arcs aim at half of m_20206_ above the entity's position. The same offset is used at
        // both ends of every later jump.
        Vec3 to = first.m_20182_().m_82520_(0, first.m_20206_() * 0.5, 0);
        float damage = v.getFloat("damage", 9f);
        drawArc(level, particle, from, to, v);
        // The first target takes the full damage; falloff applies only from the first jump onward.
        SpellMakerUtil.applyDamage(level, caster, caster, first, damage, school, v);

        LivingEntity current = first;
        for (int i = 0; i < jumpCount; i++) {
            // Each search is centered on the last target rather than the caster, so the chain can
            // travel well beyond firstTargetRange.
            LivingEntity next = nearestUnvisited(level, caster, current.m_20182_(), jumpRange, hit);
            if (next == null) break;
            // Damage shrinks geometrically: with 9 and 0.8, the hits deal 9, 7.2, 5.76 and 4.608.
            // A falloff above 1 makes later hits stronger instead.
            damage *= falloff;
            drawArc(level, particle, current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0),
                    next.m_20182_().m_82520_(0, next.m_20206_() * 0.5, 0), v);
            SpellMakerUtil.applyDamage(level, caster, caster, next, damage, school, v);
            hit.add(next);
            current = next;
        }
    }

    /**
     * Scans the gathered entities linearly, skipping any already in the hit list, and keeps the
     * one closest by m_82557_ to the search point. It returns null when there are no candidates or
     * every candidate has been hit. The list never grows past 13 entries: the first target plus 12
     * jumps.
     */
    private LivingEntity nearestUnvisited(ServerLevel level, LivingEntity caster, Vec3 from, double radius, List<LivingEntity> hit) {
        List<LivingEntity> all = SpellMakerUtil.gatherInRadius(level, from, radius, caster);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : all) {
            if (hit.contains(e)) continue;
            double d = e.m_20182_().m_82557_(from);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    private void drawArc(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, ParamValues v) {
        if (particle == null) return;
        float jitter = v.getFloat("arcJitter", 0.4f);
        // The arc uses four segments per unit of from.m_82554_(to), with a minimum of 4. A value
        // of 3 gives 12 segments, and 0.5 gives 4.
        int segments = Math.max(4, (int) (from.m_82554_(to) * 4));
        Vec3 prev = from;
        for (int i = 1; i <= segments; i++) {
            // Points are interpolated evenly along the straight line. Starting i at 1 makes the
            // first piece begin exactly at from.
            Vec3 point = from.m_165921_(to, i / (double) segments);
            // Jitter every point except the endpoint so the arc still reaches its target
            if (i < segments) {
                // Each axis is shifted by (sample − 0.5) · 2 · jitter. The next piece starts from
                // this shifted point, so consecutive pieces stay joined.
                point = point.m_82520_((level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                        (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                        (level.f_46441_.m_188500_() - 0.5) * 2 * jitter);
            }
            SpellMakerUtil.spawnParticleLine(level, particle, prev, point, 2);
            prev = point;
        }
    }
}
