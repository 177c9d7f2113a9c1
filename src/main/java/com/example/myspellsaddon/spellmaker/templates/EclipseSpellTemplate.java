/*
 * Applies MobEffects.f_19610_, and optionally f_216964_, to each entity gatherInRadius returns
 * around a point from DrawnSpellUtil.enemyFeetPoint, after one particle burst; it deals no damage
 * and schedules nothing, so the whole spell runs in one call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * ECLIPSE — an area pulse that blinds everyone caught in it.
 *
 * An instant radius pulse applying blindness (and optionally darkness) at a point in front of the caster.
 * Honors Bound Spell Override.
 */
public class EclipseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "eclipse"; }
    @Override public String displayName() { return "Eclipse"; }

    /** Non-damaging blind/darkness pulse, listed under curses. */
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }

    @Override
    public List<ParamDef> params() {
        // A mutable copy, so the particle slot and spell-only groups can be appended after the
        // template's own params.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Shroud Particle"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.floatParam("radius", 5f, "Effect Radius"),
                ParamDef.intParam("effectDurationTicks", 120, "Blindness / Darkness Duration (ticks)"),
                ParamDef.boolParam("alsoDarkness", true,
                        "Also Apply Darkness (screen-dimming), Not Just Blindness")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The aim point is limited by aimRange, while radius below is used as given, with no
        // clamp.
        Vec3 point = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 18f));
        float radius = values.getFloat("radius", 5f);
        // A duration of 0 or below is raised to 1 tick, and both effects always share this
        // duration.
        int duration = Math.max(1, values.getInt("effectDurationTicks", 120));
        boolean alsoDarkness = values.getBoolean("alsoDarkness", true);
        ParticleOptions pk = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:large_smoke"));

        // The burst is raised by half the radius, so the default 5 puts it 2.5 above the point; a
        // particle id that does not resolve skips only the visual, not the effects.
        if (pk != null) SpellMakerUtil.sendParticleBurst(level, point.f_82479_, point.f_82480_ + radius * 0.5,
                point.f_82481_, values, pk);

        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            // Amplifier 0 with ambient false and visible true; alsoDarkness only adds the second
            // effect and never removes this one.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, true));
            if (alsoDarkness) {
                e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 0, false, true));
            }
        }
    }
}
