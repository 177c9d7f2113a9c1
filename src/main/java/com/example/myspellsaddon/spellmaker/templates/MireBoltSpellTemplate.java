/*
 * Fires a single crafted projectile as a spell. cast builds the projectile, hands it the whole
 * parameter set through configure so it can read its growth, slowing and damage values, sets its
 * model id, and passes it to ImpactSpellTemplate.launch to send it on its way. The parameters
 * listed here (start and max radius, grow and hold ticks, slow factor, damage interval and the
 * optional damage over time) are read by the projectile rather than by this template. If a bound
 * spell override handles the cast first, no projectile is made.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedMireBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MireBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "mire_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Mire Bolt"; }

    @Override
    public List<ParamDef> params() {
        // These keys take effect only through the projectile's configure, since nothing else in
        // this template reads them.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:clay_ball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:falling_honey", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("startRadius", 1.5f, "Radius at Impact"),
                ParamDef.floatParam("maxRadius", 5.0f, "Radius Once Fully Grown"),
                ParamDef.intParam("growTicks", 30, "Ticks to Reach Full Size"),
                ParamDef.intParam("holdTicks", 80, "Ticks Held at Full Size Before Fading"),
                ParamDef.floatParam("slowFactor", 0.4f, "Velocity Kept by Anything Inside (0-1)"),
                ParamDef.floatParam("tickDamage", 2.0f, "Damage Per Interval"),
                ParamDef.intParam("damageIntervalTicks", 10, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        CraftedMireBoltProjectile bolt = new CraftedMireBoltProjectile(level, caster);
        bolt.configure(v);
        // mainVisualModel is not in this template's parameter list, so unless it is supplied
        // another way, the empty default is passed as the model id.
        bolt.setModelId(v.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
