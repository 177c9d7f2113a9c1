/*
 * Casting spawns one aura entity at the caster's position, after passing it every parameter value
 * through configure and a model id. Whatever the aura does after spawning is up to
 * CraftedAuraProjectile, because this class only builds and places it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedAuraProjectile;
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
 * Aura — spawns an aura entity at the caster that reapplies an effect
 * (or damage) to the caster or to others.
 */
public class AuraSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "aura"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Aura"; }

    @Override
    public List<ParamDef> params() {
        // According to its label, affectSelf switches the target between the caster only and
        // everyone else, and a damage of 0 means no damage on each reapply.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:witch", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("radius", 4f, "Radius"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),
                ParamDef.intParam("reapplyIntervalTicks", 20, "Reapply Interval (ticks)"),
                ParamDef.mobEffectParam("effect", "minecraft:regeneration", "Effect"),
                ParamDef.intParam("effectDurationTicks", 60, "Effect Duration (ticks)"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier"),
                ParamDef.boolParam("affectSelf", false, "Target: ON = Caster Only, OFF = Others Only"),
                ParamDef.floatParam("damage", 0f, "Damage Per Reapply (0 = none)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Shared spell-only parameters follow the aura's own.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity owner, ParamValues v) {
        // When a bound spell override takes the cast, no aura is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, owner, v)) return;
        CraftedAuraProjectile aura = new CraftedAuraProjectile(level, owner);
        aura.configure(v);
        // The model id is read from the mainVisualModel key, with an empty string when it is
        // absent.
        aura.setModelId(v.getString("mainVisualModel", ""));
        // The position is set once at the caster's current position before the entity is added.
        aura.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        // The entity is added to the level last, after configure, the model id and the position
        // are set.
        level.m_7967_(aura);
    }

}
