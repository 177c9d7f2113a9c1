package com.example.myspellsaddon.spellmaker.templates;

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
 * Gap Closer — a dash-to-target-then-radial-slash combo.
 *
 * 1. Finds the nearest living entity in dash range. If one exists, the
 *    caster teleports to stop `stopShort` blocks in front of them (so they
 *    don't land straight on the target); with no target, just dashes
 *    straight forward `blankDash` blocks.
 * 2. At the landing point, sweeps a full radial ring (360 degrees,
 *    configurable thickness + radius) dividing it into segments and
 *    hitscanning each one from the caster's new position, catching
 *    everything nearby in one beat.
 */
public class GapCloserSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "gap_closer"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Gap Closer"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("dashParticle", "minecraft:cloud", "Dash Particle"),
            ParamDef.particleParam("slashParticle", "minecraft:sweep_attack", "Slash Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("dashRange", 14.0f, "Max Dash Distance to a Target"),
            ParamDef.floatParam("stopShort", 1.6f, "How Far Short of the Target You Land"),
            ParamDef.floatParam("blankDash", 6.0f, "Dash Distance With No Target"),
            ParamDef.floatParam("slashReach", 3.5f, "Radial Slash Reach"),
            ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
            ParamDef.floatParam("slashDamage", 12.0f, "Slash Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        ParticleOptions dashParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("dashParticle", "minecraft:cloud"));
        Vec3 dashStart = caster.m_20182_();

        // The search is centered 2 blocks ahead of the eye, so the nearest target tends to be in
        // front of the caster rather than behind.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                params.getFloat("dashRange", 14.0f), caster);

        Vec3 landing;
        if (target != null) {
            Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_());
            // Floored at 0.1. A target already inside stopShort (for example 1.0 away with
            // stopShort 1.6) still pulls the caster 0.1 blocks toward it, not away.
            double distance = Math.max(0.1, toTarget.m_82553_() - params.getFloat("stopShort", 1.6f));
            landing = caster.m_20182_().m_82549_(toTarget.m_82541_().m_82490_(distance));
        } else {
            landing = caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(params.getFloat("blankDash", 6.0f)));
        }
        // Stop the dash half a block short of the first solid block in its way, or stand the caster
        // on the ground that it meets.
        landing = SpellMakerUtil.clearLanding(level, caster, landing.m_82546_(dashStart), 0.5);

        if (dashParticle != null) {
            // Raised 1 block on both ends so the trail runs at body height rather than along the
            // feet.
            SpellMakerUtil.spawnParticleLine(level, dashParticle,
                    dashStart.m_82520_(0, 1.0, 0), landing.m_82520_(0, 1.0, 0), 12);
        }
        caster.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);

        // Radial sweep, centered at the new position, at half the caster's height.
        float reach = params.getFloat("slashReach", 3.5f);
        float thickness = params.getFloat("slashThickness", 0.5f);
        float damage = params.getFloat("slashDamage", 12.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions slashParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("slashParticle", "minecraft:sweep_attack"));

        // Computed after the teleport, so the sweep centers on the landing spot, not the start.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        int segments = 16;
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 prevPoint = null;
        // The loop uses <= so point 16 repeats point 0 and closes the particle ring. Each of the
        // 17 spokes is also hit-scanned from the center; spokes sit 22.5 degrees apart.
        for (int i = 0; i <= segments; i++) {
            double angle = (Math.PI * 2.0 * i) / segments;
            Vec3 point = center.m_82520_(Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach);
            // There is no arc segment before the first point, so particles begin with the second
            // spoke.
            if (prevPoint != null && slashParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, slashParticle, prevPoint, point, 4);
            }
            List<LivingEntity> segmentHits = SpellMakerUtil.gatherAlongLine(level, center, point, caster, thickness);
            for (LivingEntity found : segmentHits) {
                // A shared set means an entity crossed by several spokes, including the duplicated
                // first and last spoke, is damaged once.
                if (hit.add(found)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, found, damage, school, params);
                }
            }
            prevPoint = point;
        }
    }
}
