/*
 * Defines a trick-shot spell whose shot appears at the point the caster is looking at and flies
 * back toward the caster, damaging what it passes through. cast works out both endpoints, plays a
 * charge-up burst and a sound at the far end, spawns a visual prop, and hands the flight to
 * SpellFx.travel with a per-step callback and an impact callback. The step callback shares the hit
 * set and the cursor with cast, so each target is damaged once and each step checks only the new
 * stretch of path.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class InboundSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "inbound"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Inbound"; }

    @Override
    public List<ParamDef> params() {
        // The seven base parameters come first, and the shared damage-over-time, particle-slot and
        // spell-only parameters follow in the order of the calls below.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:spectral_arrow", "Shot Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 30f, "Range"),
                ParamDef.floatParam("speed", 1.5f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 9f, "Damage"),
                ParamDef.floatParam("width", 0.8f, "Width")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When tryBoundSpellOverride returns true, the template does nothing else.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // end, where the shot begins, is the look point within range offset by 0.3 of the caster's
        // m_20154_ vector; start, where it finishes, is the cast origin offset by 0.8 of that
        // vector.
        Vec3 end = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 30f))
                .m_82546_(caster.m_20154_().m_82490_(0.3));
        Vec3 start = SpellMakerUtil.castOrigin(caster)
                .m_82549_(caster.m_20154_().m_82490_(0.8));

        double chargeRadius = 0.3;
        SpellParticles.send(level, ParticleTypes.f_123789_, end.f_82479_, end.f_82480_, end.f_82481_, 25,
                chargeRadius, chargeRadius, chargeRadius, 0.2);
        SpellMakerUtil.playSoundId(level, end, "minecraft:block.respawn_anchor.set_spawn", 1.0f, 1.6f);

        SpellVisualProp visual = SpellVisualProp.spawn(level, end, v, "mainVisual", "minecraft:spectral_arrow", 80);

        ParticleOptions trailPart = SpellFx.particle(v, "particle", "minecraft:end_rod", ParticleTypes.f_123810_);
        Set<LivingEntity> hit = new HashSet<>();
        // A one-element array lets the lambda replace the previous step point. It starts at end,
        // so the first step checks from the shot's beginning.
        Vec3[] cursor = new Vec3[]{end};
        String school = v.getString("school", "irons_spellbooks:ender");

        // Flight time is distance over speed, truncated. For example, 30 blocks at 1.5 gives 20
        // ticks. A speed below 0.3 is raised to 0.3, so 30 blocks takes at most 100 ticks, and
        // very short shots still last 2 ticks.
        double dist = end.m_82554_(start);
        double speed = Math.max(0.3, v.getFloat("speed", 1.5f));
        int ticks = Math.max(2, (int) (dist / speed));

        SpellFx.travel(level, visual, end, start, ticks,
                (point, t) -> {
                    SpellParticles.send(level, trailPart, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
                    // Each step checks the segment from the previous point to this one at the
                    // configured width, leaving no gaps between steps.
                    for (LivingEntity target : SpellFx.line(level, caster, cursor[0], point, v.getFloat("width", 0.8f))) {
                        // HashSet.add returns false for a target already hit, so a target found on
                        // several steps is damaged and pushed only once.
                        if (hit.add(target)) {
                            SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 9f), school, v);
                            // d depends only on start and end, so every target gets the same push:
                            // half of d's x and z parts, plus a fixed 0.15 on y.
                            Vec3 d = start.m_82546_(end).m_82541_();
                            target.m_5997_(d.f_82479_ * 0.5, 0.15, d.f_82481_ * 0.5);
                            target.f_19864_ = true;
                        }
                    }
                    // This is updated after the hit checks, so the next step checks from here.
                    cursor[0] = point;
                },
                impact -> SpellParticles.send(level, ParticleTypes.f_123810_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 8,
                        0.1, 0.1, 0.1, 0.05)
        );
    }
}
