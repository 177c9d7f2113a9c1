/*
 * Fires a single bolt along the caster's line of sight and rolls for a critical hit on impact,
 * using a per-caster crit chance in percent that persists between casts. cast finds the first
 * entity on the line, sends a visual toward it, and hands the hit to land when the bolt arrives.
 * land rolls against the stored chance, damages the target, then either raises the chance by the
 * step (capped at 100) or resets it to the base.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * HOT STREAK — chance-based burst with a *growing* crit chance. Each bolt rolls
 * against the caster's current crit chance: a miss deals normal damage and raises
 * the chance for the next shot; a crit (a roll below the chance) deals the
 * crit multiplier and resets the chance to its base.
 */
public class HotStreakSpellTemplate implements SpellMakerTemplate {

    /**
     * Crit chance in percent, keyed only by a UUID taken from the caster, so one caster's streak
     * is shared by every Hot Streak spell they cast, whatever base each spell declares.
     */
    private static final Map<UUID, Float> CHANCE = new HashMap<>();

    @Override public String id() { return "hot_streak"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Hot Streak"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:blaze_powder", "Bolt Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.floatParam("damage", 6f, "Damage"),
                ParamDef.floatParam("baseChance", 10f, "Starting Crit Chance (%)"),
                ParamDef.floatParam("chanceStep", 15f, "Crit Chance Gained per Miss (%)"),
                ParamDef.floatParam("critMultiplier", 3f, "Crit Damage Multiplier")));
        // Shared parameter groups follow the template-specific ones, so their keys sit alongside
        // these in the editor list.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // If a bound-spell override handles the cast, none of this template's own logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 eye = caster.m_146892_();
        Vec3 end = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 32f));
        // Of every entity SpellFx.line reports on the segment, the one with the smallest m_20280_
        // value against the caster is chosen; with none, target is null.
        LivingEntity target = SpellFx.line(level, caster, eye, end, 0.5).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        // A hit aims at half the target's m_20206_ height above its position; a miss aims at the
        // look point itself.
        Vec3 impact = (target != null)
                ? target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0) : end;

        // One travel step per 2.5 units between eye and impact, never fewer than 2; e.g. a
        // distance of 20 gives 8 steps.
        int steps = Math.max(2, (int) (eye.m_82554_(impact) / 2.5));
        SpellFx.travel(level, SpellVisualProp.spawn(level, SpellMakerUtil.castOrigin(caster), v,
                "mainVisual", "minecraft:blaze_powder", 30), SpellMakerUtil.castOrigin(caster), impact, steps,
                (from, i) -> SpellParticles.send(level, ParticleTypes.f_123744_, from.f_82479_, from.f_82480_, from.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.0),
                at -> { if (target != null && target.m_6084_()) land(level, caster, v, target, at); });
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target, Vec3 impact) {
        float base = v.getFloat("baseChance", 10f);
        // A caster with no stored entry starts at this spell's baseChance.
        float chance = CHANCE.getOrDefault(caster.m_20148_(), base);
        // The roll, scaled by 100, is compared against the percent chance; with the defaults the
        // first shot needs a roll under 10.
        boolean crit = level.f_46441_.m_188501_() * 100f < chance;
        // Default damage 6 becomes 18 on a crit with multiplier 3.
        float dmg = v.getFloat("damage", 6f) * (crit ? v.getFloat("critMultiplier", 3f) : 1f);
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, dmg,
                v.getString("school", "irons_spellbooks:fire"), v);

        // Miss -> chance grows; crit -> back to base.
        float next = crit ? base : Math.min(100f, chance + v.getFloat("chanceStep", 15f));
        CHANCE.put(caster.m_20148_(), next);

        if (crit) {
            SpellParticles.send(level, ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 30, 0.4, 0.4, 0.4, 0.4);
            SpellParticles.send(level, ParticleTypes.f_123756_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 8, 0.3, 0.3, 0.3, 0.0);
            SpellMakerUtil.playSoundId(level, impact, "minecraft:entity.player.attack.crit", 1.2f, 0.7f);
        }
        // Only players get the status message showing the chance for their next shot.
        if (caster instanceof Player player) {
            player.m_5661_(Component.m_237113_((crit ? "CRIT! " : "") + "Next crit chance: " + Math.round(next) + "%"), true);
        }
    }
}
