/*
 * Casts a pod projectile. It builds a CraftedRingEmitterPodProjectile, passes it the full
 * parameter set through configure, sets its model id and launches it through
 * ImpactSpellTemplate.launch. All pulse, ring and finale behaviour is left to the projectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedRingEmitterPodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Ring Emitter: launches a pod that emits expanding rings on a pulse, then bursts. */
public class RingEmitterSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "ring_emitter"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Ring Emitter"; }

    @Override
    public List<ParamDef> params() {
        // This template reads none of these values itself; they reach the pod only through
        // configure(v) in cast.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:conduit", "Visual"),
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("pulseIntervalTicks", 12, "Ticks Between Rings"),
                ParamDef.intParam("durationTicks", 100, "How Long the Pod Emits"),
                ParamDef.floatParam("ringRange", 8.0f, "How Far Each Ring Travels"),
                ParamDef.intParam("ringLifeTicks", 12, "Ticks a Ring Takes to Reach Full Range"),
                ParamDef.floatParam("ringBand", 1.2f, "Ring Damage Band Thickness"),
                ParamDef.floatParam("ringDamage", 5.0f, "Damage Per Ring"),
                ParamDef.floatParam("finaleRadius", 5.0f, "Final Blast Radius"),
                ParamDef.floatParam("finaleDamage", 12.0f, "Final Blast Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // Returns at once if a bound spell took over the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        CraftedRingEmitterPodProjectile proj = new CraftedRingEmitterPodProjectile(level, caster);
        proj.configure(v);
        // The model id is read under the key mainVisualModel, with an empty-string default.
        proj.setModelId(v.getString("mainVisualModel", ""));
        // Launching is handed to ImpactSpellTemplate, so how the pod leaves the caster follows
        // that template's launch.
        ImpactSpellTemplate.launch(level, caster, proj);
    }
}
