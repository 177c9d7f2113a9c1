package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSnareProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Launches a snare projectile configured from these params (effect, duration,
 * reapply interval, optional damage per interval). An entity or bound spell
 * override can take over the cast instead. */
public class SnareSpellTemplate implements SpellMakerTemplate {
    @Override
    // category() tells the Spell Maker UI which section (e.g. "Attacks", "Control")
    // this template is listed under.
    public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override
    // id() is the template's stable machine name.
    public String id() { return "snare"; }
    @Override
    // displayName() is what the player sees in the UI.
    public String displayName() { return "Snare"; }

    @Override
    // params() declares the configuration sliders/dropdowns the Spell Maker shows
    // for this template — each ParamDef key here is what gets read back out of
    // `values`.getInt(...)/getFloat(...)/etc.
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.mobEffectParam("effect", "myspellsaddon:frozen", "Effect"),
                ParamDef.intParam("effectAmplifier", 0, "Effect Amplifier"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),
                ParamDef.intParam("reapplyIntervalTicks", 20, "Reapply Interval (ticks)"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Damage School"),
                ParamDef.floatParam("damagePerTick", 0.0f, "Damage Per Interval (0 = none)")));
        defs.addAll(SpellMakerUtil.entityAndSpellParams());
        return defs;
    }

    @Override
    // cast() runs on the server when the spell is cast. ParamValues
    // (the `values` object) gives typed access to the params you declared.
    public void cast(ServerLevel level, LivingEntity user, ParamValues values) {
        // The entity or spell override gets damagePerTick, 2.0 and the resolved particle. If it
        // takes the cast, no projectile is made.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, user, values,
                values.getFloat("damagePerTick", 0f), 2.0f, values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) return;
        CraftedSnareProjectile projectile = new CraftedSnareProjectile(level, user);
        // Copies the spell's params onto the projectile before launch.
        projectile.configure(values);
        // An empty model id is passed through when mainVisualModel is unset.
        projectile.setModelId(values.getString("mainVisualModel", ""));
        // Launch is delegated to ImpactSpellTemplate so snares fly like other impact projectiles.
        ImpactSpellTemplate.launch(level, user, projectile);
    }
}
