/*
 * Hands the cast to SpellMakerUtil.tryEntityOrSpellOverride with the damage, search radius, school
 * and resolved particle. When that returns false, a CraftedLaserPodProjectile is built, configured
 * from the full ParamValues plus a model id, and launched through ImpactSpellTemplate.launch. The
 * pod path reads no values itself besides mainVisualModel.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedLaserPodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Laser — launches a laser pod projectile configured with the shot damage,
 * search radius, active duration and shot interval below.
 */
public class LaserSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "laser";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Laser";
    }

    @Override
    public List<ParamDef> params() {
        // activeDurationTicks defaults to 20 * 8 = 160 ticks; entityAndSpellParams are appended to
        // this mutable copy instead of the spell-only set used by the other templates here.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Pod Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 15.0f, "Damage Per Shot"),
                ParamDef.floatParam("searchRadius", 10.0f, "Target Search Radius"),
                ParamDef.intParam("activeDurationTicks", 20 * 8, "Active Duration (ticks)"),
                ParamDef.intParam("shotIntervalTicks", 40, "Shot Interval (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // All four arguments are read with the same defaults params() lists; a true result means
        // the override handled the cast and no pod is created.
        if (SpellMakerUtil.tryEntityOrSpellOverride(
                level, caster, values,
                values.getFloat("damage", 15.0f),
                values.getFloat("searchRadius", 10.0f),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod")))) {
            return;
        }
        CraftedLaserPodProjectile pod = new CraftedLaserPodProjectile(level, caster);
        // configure receives the whole ParamValues, so damage, radius and timing settings reach
        // the pod through it rather than as separate arguments.
        pod.configure(values);
        // The model id falls back to an empty string when mainVisualModel is unset.
        pod.setModelId(values.getString("mainVisualModel", ""));
        // launch is called only after configure and setModelId, so the pod is fully set up first.
        ImpactSpellTemplate.launch(level, caster, pod);
    }
}
