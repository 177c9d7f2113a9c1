/*
 * Builds the spore bolt spell template. params() lists its own settings followed by the shared
 * spell-only settings. cast() first gives a bound-spell override the chance to handle the cast.
 * Otherwise it creates a CraftedSporeBoltProjectile, configures it from the values and launches it
 * through ImpactSpellTemplate.launch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSporeBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class SporeBoltSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "spore_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.ADVANCED; }
    @Override public String displayName() { return "Spore Bolt"; }

    @Override
    public List<ParamDef> params() {
        // The List.of result is copied into an ArrayList because List.of is immutable, and the
        // addAll below would otherwise throw UnsupportedOperationException.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:spore_blossom_air", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("sporeCount", 6, "Number of Spores (1-16)"),
                ParamDef.floatParam("sporeSearchRadius", 14.0f, "Radius to Find Spore Targets"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Spore"),
                ParamDef.floatParam("radius", 1.5f, "Spore Explosion Radius"),
                ParamDef.floatParam("turnStrength", 0.35f, "Spore Turn Strength (0-1)"),
                ParamDef.intParam("homingLifetimeTicks", 70, "Spore Lifetime (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters are appended last, so this template's own parameters
        // always come first in the returned order.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override reports true, the cast ends here and no projectile is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        CraftedSporeBoltProjectile bolt = new CraftedSporeBoltProjectile(level, caster);
        bolt.configure(values);
        // The model id comes from a "mainVisualModel" key, which is not among the parameters this
        // template declares, and it is set after configure has read the other values.
        bolt.setModelId(values.getString("mainVisualModel", ""));
        // Launch positioning and spawning are shared with ImpactSpellTemplate rather than done
        // here.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
