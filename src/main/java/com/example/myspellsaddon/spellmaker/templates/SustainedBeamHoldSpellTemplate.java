/*
 * Hold-to-cast beam: each call to cast fires one straight beam that starts just ahead of the
 * caster along its facing direction, draws it with particles, and damages every living entity
 * gathered along it. The template declares a continuous cast type with a 200-tick hold cap. How
 * often cast runs while the spell is held is up to the caller, and each call stands alone, with no
 * state kept between pulses.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SustainedBeamHoldSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "sustained_beam_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Sustained Beam (Hold to Cast)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }

    // About 10 seconds of holding at 20 ticks per second.
    @Override public int maxHoldTicks() { return 200; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 14f, "Beam Range"),
                ParamDef.floatParam("thickness", 0.6f, "Beam Collision Thickness"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes the Beam Starts (avoids visually starting inside the caster's own head)"),
                ParamDef.floatParam("damagePerPulse", 3f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override takes the cast, no beam is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 dir = caster.m_20154_();
        float spawnOffset = values.getFloat("spawnOffset", 0.6f);
        // The beam's start is pushed spawnOffset along the facing direction from the cast origin.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(dir.m_82490_(spawnOffset));
        // Range is measured from the offset start, so with the defaults the beam ends 0.6 + 14 =
        // 14.6 times the direction vector from the cast origin.
        Vec3 end = start.m_82549_(dir.m_82490_(values.getFloat("range", 14f)));
        // Thickness is floored at 0.1, so a zero or negative setting still gives a hit area.
        float thickness = Math.max(0.1f, values.getFloat("thickness", 0.6f));
        String school = values.getString("school", "irons_spellbooks:lightning");
        float damage = values.getFloat("damagePerPulse", 3f);

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        // A particle id that does not resolve only skips the visual; the damage below still
        // happens.
        if (beamParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, beamParticle, start, end, 8);
        }
        // Every entity returned along the line is damaged, so one pulse can hit several targets;
        // there is no first-hit limit in this loop.
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }
}
