/*
 * Fires a slot-reel projectile. The reel entity, configured from these parameters, decides among
 * several outcomes. The option list lays out the outcomes the entity reads: damage, heal, teleport
 * scramble, double-damage buff and jackpot.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSlotReelProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Launches a reel projectile whose spin decides a random outcome. */
public class SlotReelSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "slot_reel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Slot Reel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("spinParticle", "minecraft:enchant", "Spin Particle"),
                ParamDef.intParam("spinDurationTicks", 30, "Spin Duration (ticks)"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Damage School"),
                ParamDef.floatParam("radius", 3.5F, "Radius"),
                ParamDef.floatParam("jackpotChance", 0.10F, "Jackpot Chance (0-1)"),
                ParamDef.floatParam("dmgOutcomeDamage", 8F, "Damage Outcome Amount"),
                ParamDef.floatParam("healOutcomeAmount", 6F, "Heal Outcome Amount"),
                ParamDef.floatParam("teleportScrambleRange", 6F, "Teleport-Scramble Range"),
                ParamDef.intParam("buffDurationTicks", 100, "Double-Damage Buff Duration (ticks)"),
                ParamDef.boolParam("jackpotDoublesAll", true, "Jackpot Doubles All (fires every outcome)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Outcome Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The entity and spell option group is appended after the reel's own settings.
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // An entity or spell override gets the damage outcome amount, the radius, the school and
        // the spin particle, so it hits with the same numbers the reel would use.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("dmgOutcomeDamage", 8F), params.getFloat("radius", 3.5F),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("spinParticle", "minecraft:enchant")))) {
            return;
        }
        CraftedSlotReelProjectile reel = new CraftedSlotReelProjectile(level, caster);
        reel.configure(params);
        // The model id comes from a mainVisualModel parameter that is not among the options listed
        // above; an empty string is passed when it is missing.
        reel.setModelId(params.getString("mainVisualModel", ""));
        // Launching is delegated to ImpactSpellTemplate's shared launch helper.
        ImpactSpellTemplate.launch(level, caster, reel);
    }
}
