/*
 * Casts an orb spell in two ways: cast first offers the whole cast to
 * SpellMakerUtil.tryEntityOrSpellOverride, and only when that returns false does it pass a
 * projectile factory to SpellMakerUtil.launchMultiple. The factory builds a new
 * CraftedWinterOrbProjectile on each call and configures it from the same ParamValues that
 * params() describes.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedWinterOrbProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class WinterOrbSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "winter_orb"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Winter Orb"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable, and the shared
        // projectile-count and entity/spell parameter groups are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("damage", 4.0F, "Damage Per Beam"),
                ParamDef.floatParam("beamRange", 6.0F, "Beam Range"),
                ParamDef.intParam("fireIntervalTicks", 2, "Fire Interval (ticks)"),
                ParamDef.floatParam("rotationSpeed", 12.0F, "Rotation Speed (degrees/beam)"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override gets the same damage, school and particle defaults as the parameter
        // definitions, so an unset value behaves the same on either path. A true result means the
        // cast was fully handled.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 4.0F), 2.0F,
                params.getString("school", "irons_spellbooks:ice"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:snowflake")))) {
            return;
        }
        // Each supplier call creates and configures a separate entity, so no projectile instance
        // is shared between launches.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedWinterOrbProjectile p = new CraftedWinterOrbProjectile(level, caster);
            p.configure(params);
            p.setModelId(params.getString("mainVisualModel", ""));
            return p;
        });
    }
}
