/*
 * Runs a locked-target beam attack in two phases. cast locks the living entity nearest a point two
 * look-vectors ahead of the eye, within acquireRange, and starts telegraph. telegraph redraws a
 * horizontal ring of haloRadius around the target on every tick, rescheduling itself until tick
 * reaches chargeTicks, and then calls fire. fire traces spokeCount lines from evenly spaced ring
 * points to the target's mid-height and damages each entity touched at most once. If the caster or
 * the target fails m_6084_ on any telegraph tick, the chain stops without firing.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A circular halo forms around the locked creature, telegraphs for a beat,
 * then fires beams from points on the ring inward to the creature's center.
 * Every creature the beams touch takes damage (deduped, so multiple beams
 * crossing the same target still count as one hit).
 */
public class HaloPierceSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on spokes; fire floors the count at 2.
     */
    private static final int MAX_SPOKES = 16;

    @Override public String id()            { return "halo_pierce"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName()   { return "Halo Pierce"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("haloParticle",    "minecraft:glow",     "Halo Ring Particle"),
            ParamDef.particleParam("beamParticle",    "minecraft:end_rod",  "Inward Beam Particle"),
            ParamDef.schoolParam(  "school",          "irons_spellbooks:holy", "School"),
            ParamDef.floatParam(   "acquireRange",    18.0f,  "Range to Lock a Target"),
            ParamDef.floatParam(   "haloRadius",      3.0f,   "Halo Ring Radius"),
            ParamDef.floatParam(   "haloHeight",      1.0f,   "Halo Height Above the Target's Feet"),
            ParamDef.intParam(     "chargeTicks",     14,     "Telegraph Time Before the Beams Fire"),
            ParamDef.intParam(     "spokeCount",      10,     "Number of Inward Beams (capped at 16)"),
            ParamDef.floatParam(   "beamThickness",   0.5f,   "Inward Beam Collision Thickness"),
            ParamDef.floatParam(   "damage",          14.0f,  "Damage Per Inward Beam"),
            ParamDef.boolParam(    "damageOverTime",  false,  "Damage Over Time"),
            ParamDef.intParam(     "dotDurationTicks", 60,    "DoT Duration (ticks)"),
            ParamDef.intParam(     "dotTickInterval",  10,    "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // An override that handles the cast skips the target lock entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Lock the living entity nearest to a point just ahead of the caster as the beam target.
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, eye.m_82549_(look.m_82490_(2.0)),
            v.getFloat("acquireRange", 18.0f), caster);
        // With no target in range, nothing is drawn and no damage is done.
        if (target == null) return;

        // chargeTicks is floored at 1, so the intensity division never divides by zero. telegraph
        // then draws chargeTicks + 1 times, on ticks 0 through chargeTicks.
        telegraph(level, caster, v, target, 0, Math.max(1, v.getInt("chargeTicks", 14)));
    }

    private void telegraph(ServerLevel level, LivingEntity caster, ParamValues v,
                           LivingEntity target, int tick, int chargeTicks) {
        if (!caster.m_6084_() || !target.m_6084_()) return;
        // Radius and height are re-read every tick, and center is taken from the target each time,
        // so the ring follows it.
        float haloRadius = v.getFloat("haloRadius", 3.0f);
        float haloHeight = v.getFloat("haloHeight", 1.0f);
        ParticleOptions halo = SpellMakerUtil.resolveParticle(v.getResourceLocation("haloParticle", "minecraft:glow"));
        Vec3 center = target.m_20182_().m_82520_(0, haloHeight, 0);

        if (halo != null) {
            // Draw the halo ring as a polyline — it gets denser as the charge builds.
            int segments = Math.max(16, (int) (haloRadius * 8));
            // intensity climbs from 1 to 3 over the charge, so each segment gets 2 particles early
            // on and 4 on the final tick. With chargeTicks 14, tick 7 gives 2.0 and therefore 3
            // particles.
            double intensity = 1.0 + (2.0 * tick / chargeTicks);
            Vec3 prev = null;
            // Looping up to i == segments repeats the zero-angle point, so the last segment closes
            // the ring; the first pass only sets prev.
            for (int i = 0; i <= segments; i++) {
                double a = 2 * Math.PI * i / segments;
                Vec3 p = center.m_82520_(Math.cos(a) * haloRadius, 0, Math.sin(a) * haloRadius);
                if (prev != null) SpellMakerUtil.spawnParticleLine(level, halo, prev, p, (int) intensity + 1);
                prev = p;
            }
        }

        // The ring is drawn before this check, so the firing tick also shows the densest ring.
        if (tick >= chargeTicks) {
            fire(level, caster, v, target);
            return;
        }
        DelayedTaskScheduler.schedule(() -> telegraph(level, caster, v, target, tick + 1, chargeTicks), 1);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target) {
        // spokes is clamped to 2..16.
        int spokes      = Math.min(MAX_SPOKES, Math.max(2, v.getInt("spokeCount", 10)));
        float haloRadius = v.getFloat("haloRadius", 3.0f);
        float haloHeight = v.getFloat("haloHeight", 1.0f);
        float thickness  = v.getFloat("beamThickness", 0.5f);
        float damage     = v.getFloat("damage", 14.0f);
        String school    = v.getString("school", "irons_spellbooks:holy");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(v.getResourceLocation("beamParticle", "minecraft:end_rod"));

        // Beams meet at half the target's m_20206_ above its position, while the ring sits
        // haloHeight up, so the beams tilt whenever those two heights differ.
        Vec3 corePoint    = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 ringCenterTarget = target.m_20182_().m_82520_(0, haloHeight, 0);
        // Shared across all spokes of this volley: an entity returned for several beams is damaged
        // only on the first.
        Set<LivingEntity> hit = new HashSet<>();

        for (int i = 0; i < spokes; i++) {
            double a = 2 * Math.PI * i / spokes;
            Vec3 spokeSource = ringCenterTarget.m_82520_(Math.cos(a) * haloRadius, 0, Math.sin(a) * haloRadius);
            // Inward beam: from the ring point to the target's core.
            if (beam != null) {
                // Particle count per beam is 4 per block of radius with a floor of 6, so radius 3
                // gives 12.
                SpellMakerUtil.spawnParticleLine(level, beam, spokeSource, corePoint, Math.max(6, (int) (haloRadius * 4)));
            }
            // Entities are gathered separately for each spoke, so an entity touched by several
            // beams reappears in later lists; the hit.add check filters out those repeats.
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, spokeSource, corePoint, caster, thickness)) {
                if (hit.add(e)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
                }
            }
        }
    }
}
