/*
 * Defines a spell that fires one or more sticky projectiles, unless an entity or spell override
 * takes the cast first. params combines the template's own settings with shared groups for
 * particle slots, projectile count and entity or spell options. cast gives the override check the
 * damage, radius, school and resolved particle. Otherwise it asks launchMultiple to build the
 * projectiles through a factory.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedStickyProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class StickySpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "sticky";
    }
    public String displayName() {
        return "Sticky";
    }

    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),

                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 15.0F, "Damage"),
                ParamDef.floatParam("radius", 3.0F, "Radius"),
                ParamDef.intParam("fuseTicks", 50, "Fuse (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.projectileCountParams());
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    /**
     * Allows up to 8 extra particle slots for this template.
     */
    @Override
    public int maxExtraParticleSlots() { return 8; }

    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        // The override gets the same defaults that params declares, so an unset value behaves
        // alike on both paths; a true result ends the cast here.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, entity, values,
                values.getFloat("damage", 15.0F), values.getFloat("radius", 3.0F),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) return;

        // The factory builds a fresh projectile on each call, and each one is configured from the
        // same values and given the mainVisualModel id.
        SpellMakerUtil.launchMultiple(level, entity, values, () -> {
            CraftedStickyProjectile proj = new CraftedStickyProjectile(level, entity);
            proj.configure(values);
            proj.setModelId(values.getString("mainVisualModel", ""));
            return proj;
        });
    }
}
