/*
 * Defines a summon spell whose cast spawns one CraftedHiveProjectile and sends it out through the
 * shared ImpactSpellTemplate.launch. params() declares the visual, school, homing-bolt, rise,
 * firing and DoT values plus the shared spell-only group. cast() does not read those keys itself;
 * it hands the whole ParamValues to the projectile's configure, so the behaviour tied to them
 * lives in that entity.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedHiveProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class HiveSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "hive"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Hive"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("damage", 6f, "Homing Bolt Damage"),
                ParamDef.floatParam("radius", 1.5f, "Homing Bolt Radius"),
                ParamDef.floatParam("turnStrength", 0.3f, "Homing Bolt Turn Strength (0-1)"),
                ParamDef.intParam("homingLifetimeTicks", 80, "Homing Bolt Lifetime (ticks)"),
                ParamDef.intParam("riseDurationTicks", 100, "Rise Duration (ticks)"),
                ParamDef.floatParam("riseSpeed", 0.05f, "Rise Speed (blocks/tick)"),
                ParamDef.intParam("fireIntervalTicks", 10, "Fire Interval (ticks)"),
                ParamDef.intParam("projectilesPerBurst", 1, "Homing Bolts Per Burst"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from the bound-spell override means the cast was handled there, so no
        // projectile is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        CraftedHiveProjectile entity = new CraftedHiveProjectile(level, caster);
        // configure and setModelId run before launch, so the entity already carries its settings
        // when it is handed on.
        entity.configure(values);
        // The model id comes from the mainVisualModel key, read with an empty default.
        entity.setModelId(values.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, entity);
    }
}
