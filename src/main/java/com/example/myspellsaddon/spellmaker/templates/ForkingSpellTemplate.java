/*
 * Builds the parameter list for a forking bolt and casts it. The entity-or-spell override gets the
 * first chance, using damage, radius, school and particle resolved from the parameters. If the
 * override does not take the cast, SpellMakerUtil.launchMultiple fires CraftedForkingProjectile
 * instances built by a supplier. Each bolt reads its fork settings from the same ParamValues
 * through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedForkingProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Forking Bolt — launches {@link CraftedForkingProjectile} bolts configured from these params, unless a bound entity or spell overrides the cast. */
public class ForkingSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "forking"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Forking Bolt"; }
    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10f, "Damage"), ParamDef.floatParam("radius", 2.5f, "Radius"),
                ParamDef.intParam("forkIntervalTicks", 6, "Fork Interval (ticks)"),
                ParamDef.intParam("maxForks", 4, "Max Forks"),
                ParamDef.floatParam("childDamage", 6f, "Fork Damage"),
                ParamDef.floatParam("childRadius", 1.5f, "Fork Radius"),
                ParamDef.floatParam("childSpeed", 1f, "Fork Speed"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Appends the shared projectile-count and entity/spell binding groups after the template's
        // own definitions; launchMultiple and the override read these.
        out.addAll(SpellMakerUtil.projectileCountParams());
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }
    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // The override receives the main bolt's damage, radius, school and particle, with the same
        // defaults listed in params, so a bound entity or spell hits with this template's stats.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, p.getFloat("damage", 10f), p.getFloat("radius", 2.5f),
                p.getString("school", "irons_spellbooks:fire"), SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) return;
        // The supplier builds a new projectile, owned by the caster, each time launchMultiple asks
        // for one.
        SpellMakerUtil.launchMultiple(level, caster, p, () -> {
            CraftedForkingProjectile s = new CraftedForkingProjectile(level, caster);
            // Stats come from configure, while the model id is read from the mainVisualModel key
            // rather than from the mainVisual item parameter.
            s.configure(p); s.setModelId(p.getString("mainVisualModel", "")); return s;
        });
    }
}
