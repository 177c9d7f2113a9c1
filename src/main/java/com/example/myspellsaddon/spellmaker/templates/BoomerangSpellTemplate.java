/*
 * Fires a CraftedBoomerangProjectile from the caster unless an entity or spell override takes the
 * cast first. The projectile gets its settings from v through configure and its model id before
 * ImpactSpellTemplate.launch sends it off.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Boomerang: launches a crafted boomerang projectile. */
public class BoomerangSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "boomerang"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Boomerang"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 8.0F, "Damage"),
                ParamDef.floatParam("turnStrength", 0.16F, "Turn Strength (0-1)"),
                ParamDef.intParam("maxLifetimeTicks", 60, "Max Lifetime (ticks)"),
                ParamDef.floatParam("arrivalRadius", 1.2F, "Arrival Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // Damage, school and particle are read before the override check because
        // tryEntityOrSpellOverride takes them as arguments.
        float damage = v.getFloat("damage", 8.0F);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions options = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        // A true result means the override handled the cast, so no projectile is created.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, 2.0F, school, options)) { return; }

        CraftedBoomerangProjectile proj = new CraftedBoomerangProjectile(level, caster);
        // Configuration and model id are both set before launch.
        proj.configure(v);
        // An empty model id is passed when mainVisualModel is unset.
        proj.setModelId(v.getString("mainVisualModel", ""));
        ImpactSpellTemplate.launch(level, caster, proj);
    }
}
