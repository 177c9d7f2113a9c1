/*
 * Fires a fixed number of instant line hits in one call. cast builds a side axis from the caster's
 * facing and spreads the shot directions evenly across spreadDegrees, centered on that facing. For
 * each direction it draws particles and gathers living entities along a line from the cast origin
 * out to range. One set records every entity already damaged, so an entity crossed by several
 * lines is damaged once per cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Full Compass Volley — fires a configurable fan of straight-line shots
 * spread across a horizontal arc.
 * All shots are hitscan lines, sharing one already-hit set so a target in
 * the middle of the fan isn't hit multiple times.
 */
public class FullCompassVolleySpellTemplate implements SpellMakerTemplate {
    /** Hard cap so a single cast can't spawn an unbounded number of lines. */
    private static final int MAX_SHOTS = 16;

    @Override public String id() { return "full_compass_volley"; }
    @Override public String displayName() { return "Full Compass Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Shot Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 20.0f, "Shot Range"),
            ParamDef.intParam("shotCount", 8, "Number of Shots (capped at 16)"),
            ParamDef.floatParam("spreadDegrees", 35.0f, "Fan Spread (degrees)"),
            ParamDef.floatParam("collisionThickness", 0.5f, "Shot Collision Thickness"),
            ParamDef.floatParam("damage", 4.0f, "Damage Per Shot"),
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

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_().m_82541_();
        // "Right" of the caster's view, for fanning shots horizontally.
        Vec3 right = look.m_82537_(Math.abs(look.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        // The fan plane's up axis; its result is not used.
        right.m_82537_(look).m_82541_();

        // The value is clamped to 1..MAX_SHOTS, so a saved 0 becomes 1 and 20 becomes 16.
        int shotCount = Math.min(MAX_SHOTS, Math.max(1, params.getInt("shotCount", 8)));
        float range = params.getFloat("range", 20.0f);
        float spreadRadians = (float) Math.toRadians(params.getFloat("spreadDegrees", 35.0f));
        // Thickness is floored at 0.05, while range and damage are used exactly as given.
        float thickness = Math.max(0.05f, params.getFloat("collisionThickness", 0.5f));
        float damage = params.getFloat("damage", 4.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));

        Set<LivingEntity> globallyHit = new HashSet<>();
        for (int i = 0; i < shotCount; i++) {
            // With 8 shots t steps by 1/7, from -0.5 for shot 0 to 0.5 for shot 7. A single shot
            // takes t = 0, which avoids 0/0 and the NaN it would give.
            double t = shotCount == 1 ? 0.0 : ((double) i / (shotCount - 1)) - 0.5; // -0.5..0.5
            // spreadDegrees is the width of the whole fan, so with the default 35 the outer shots
            // sit 17.5 degrees to either side of the facing.
            double angle = t * spreadRadians;
            Vec3 dir = look.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();
            Vec3 end = origin.m_82549_(dir.m_82490_(range));

            // A null particle skips only the visual; the hit scan below still runs.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 6);
            }
            List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, origin, end, caster, thickness);
            for (LivingEntity target : hit) {
                if (globallyHit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                }
            }
        }
    }
}
