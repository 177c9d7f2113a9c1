/*
 * Casts a crafted barrage by building one configured projectile and launching it through the
 * impact template's launch helper. The entity-or-spell override gets the first chance to handle
 * the cast and ends it when it does.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBarrageProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** The crafted barrage — bolts fired in a pattern; the cast can be replaced by an entity or a spell. */
public class BarrageSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "barrage"; }
    @Override public String displayName() { return "Barrage"; }

    /**
     * The entity-and-spell parameter group is appended after the barrage's own bolt, pattern and
     * damage-over-time settings.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.itemParam("boltVisual", "minecraft:snowball", "Bolt Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("boltDamage", 4.0f, "Bolt Damage"),
                ParamDef.intParam("boltCount", 8, "Bolt Count"),
                ParamDef.patternParam("pattern", "cone", "Pattern"),
                ParamDef.floatParam("spread", 1.0f, "Spread"),
                ParamDef.floatParam("focusDistance", 6.0f, "Focus Distance"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The override receives the bolt damage, a fixed 3.0, the school and the resolved
        // particle, so a substituted entity or spell inherits the barrage's damage and look; a
        // true result ends the cast.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("boltDamage", 4.0f), 3.0f,
                v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle",
                        "minecraft:crit")))) return;
        // The projectile reads all pattern, count and speed settings from the parameter values in
        // configure, so the template itself does not interpret them.
        CraftedBarrageProjectile bolt = new CraftedBarrageProjectile(level, caster);
        bolt.configure(v);
        // A missing mainVisualModel value arrives as an empty string rather than null.
        bolt.setModelId(v.getString("mainVisualModel", ""));
        // Launching is shared with the impact template, so the barrage fires the same way as an
        // impact projectile.
        ImpactSpellTemplate.launch(level, caster, bolt);
    }
}
