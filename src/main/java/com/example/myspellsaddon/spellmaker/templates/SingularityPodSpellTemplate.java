/*
 * Fires a CraftedSingularityPodProjectile built for the caster, configured from the spell's
 * params, and launched through the shared ImpactSpellTemplate.launch. This class does none of the
 * pulling, collapsing or damage itself. It only declares the editable params and passes them,
 * along with a model id, to the projectile before launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSingularityPodProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Projectile: launches a singularity pod that pulls nearby entities toward
 *  it for a while before collapsing into a damaging blast. The pull and
 *  collapse behaviour lives in {@link CraftedSingularityPodProjectile}, driven
 *  by the {@code pullRadius}/{@code pullStrength}/{@code pullDurationTicks}
 *  params. */
public class SingularityPodSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "singularity_pod";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Singularity Pod";
    }

    @Override
    public List<ParamDef> params() {
        // None of the pull, trigger, collapse or damage values are read in this class. The whole
        // ParamValues object is handed to the projectile's configure method.
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:ender_pearl", "Visual"),
            ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("pullRadius", 6f, "Pull Radius"),
            ParamDef.floatParam("pullStrength", 0.3f, "Pull Force Per Tick"),
            ParamDef.intParam("pullDurationTicks", 60, "How Long It Pulls Before Collapsing"),
            ParamDef.floatParam("triggerRadius", 1.5f, "Distance That Triggers an Early Collapse"),
            ParamDef.floatParam("collapseRadius", 5f, "Collapse Blast Radius"),
            ParamDef.floatParam("damage", 16f, "Collapse Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override handles the cast, no pod is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        CraftedSingularityPodProjectile projectile = new CraftedSingularityPodProjectile(level, caster);
        // The projectile is configured and given its model id before it is handed to
        // ImpactSpellTemplate.launch, so both are set before launch sees it.
        projectile.configure(params);
        // The model id is read from the mainVisualModel key, with an empty string as the default
        // when it is unset.
        projectile.setModelId(params.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, projectile);
    }
}
