/*
 * Casts a projectile spell by creating a CraftedRevenantBoltProjectile for the caster, passing it
 * the parameter values and a model id, and then launching it through ImpactSpellTemplate.launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedRevenantBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class RevenantBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "revenant_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Revenant Bolt"; }

    @Override
    public List<ParamDef> params() {
        // The blast, revival, falloff and homing parameters are only declared here. cast does not
        // read them but passes all the values on together through configure.
        var params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Visual"),
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("damage", 12f, "First Blast Damage"),
                ParamDef.floatParam("radius", 3f, "Blast Radius"),
                ParamDef.intParam("revivals", 2, "Times It Comes Back (1-8)"),
                ParamDef.floatParam("revivalFalloff", 0.70f, "Damage Multiplier Per Revival"),
                ParamDef.intParam("reviveDelayTicks", 15, "Delay Before Each Revival (ticks)"),
                ParamDef.floatParam("revivalSpeed", 1.2f, "Homing Speed After Revival (blocks/tick)"),
                ParamDef.floatParam("turnStrength", 0.35f, "Homing Turn Strength (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override handles the cast, no projectile is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedRevenantBoltProjectile proj = new CraftedRevenantBoltProjectile(level, caster);
        // configure and setModelId both run before launch, so the projectile already carries its
        // settings when it is sent off.
        proj.configure(values);
        // The model id comes from the key mainVisualModel, which is separate from the mainVisual
        // item parameter declared above.
        proj.setModelId(values.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, proj);
    }
}
