/*
 * Casts a fan of instant beams in a single call, with no projectiles and no delayed work. Each
 * beam direction is the caster's look vector turned about the vertical axis by an evenly spaced
 * offset. Each beam runs from the cast origin for the configured range. Every living entity
 * gathered along that segment takes damage, and a particle line is drawn when the particle id
 * resolves. The bound-spell override, when it reports success, replaces all of this.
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

public class FanVolleySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "fan_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Fan Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 15.0F, "Beam Range"),
                ParamDef.intParam("beamCount", 7, "Number of Beams in the Fan"),
                ParamDef.floatParam("coneAngleDegrees", 50.0F, "Total Fan Spread (degrees)"),
                ParamDef.floatParam("damagePerBeam", 5.0F, "Damage Per Beam"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 15.0F);
        // Clamping to at least 1 guarantees one beam; a value of 0 or less would otherwise cast
        // nothing.
        int beamCount = Math.max(1, values.getInt("beamCount", 7));
        float coneAngleDegrees = values.getFloat("coneAngleDegrees", 50.0F);
        float damagePerBeam = values.getFloat("damagePerBeam", 5.0F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = values.getBoolean("damageOverTime", false);
        int dotDurationTicks = values.getInt("dotDurationTicks", 60);
        int dotTickInterval = values.getInt("dotTickInterval", 10);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 looking = caster.m_20154_();

        // With 7 beams over 50°, the offsets go from -25° in steps of 50/6 ≈ 8.33°, so beam 3 is
        // at 0° and beam 6 is at +25°. A single beam uses the 0.5 branch, so it gets offset 0 and
        // points straight along the look direction.
        for (int i = 0; i < beamCount; i++) {
            // Spread beams evenly across the total cone angle.
            double angleOffset = -coneAngleDegrees * 0.5 + (coneAngleDegrees * (beamCount == 1 ? 0.5 : (double) i / (beamCount - 1)));
            // The turn leaves the y component alone, so every beam keeps the caster's pitch and
            // the fan spreads only sideways.
            Vec3 direction = rotateAroundY(looking, Math.toRadians(angleOffset));
            // A turn about the vertical axis keeps the vector's length, so each beam is as long as
            // the look vector times range.
            Vec3 end = origin.m_82549_(direction.m_82490_(range));

            // Each beam gathers targets on its own, so an entity crossed by several beams, which
            // is likely near the origin, takes damage once per beam.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, origin, end, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerBeam, school, damageOverTime, dotDurationTicks, dotTickInterval);
            }
            // A particle id that does not resolve only removes the visual; the damage above has
            // already been applied.
            if (particle != null) {
                SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 10);
            }
        }
    }

    /**
     * Applies x' = x·cos + z·sin and z' = -x·sin + z·cos with y unchanged; for example, (0, 0, 1)
     * turned by 90° gives (1, 0, 0).
     */
    private Vec3 rotateAroundY(Vec3 vector, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(vector.f_82479_ * cos + vector.f_82481_ * sin, vector.f_82480_, -vector.f_82479_ * sin + vector.f_82481_ * cos);
    }
}
