/*
 * Drops falling anvils onto a point near an enemy, each spawned above that point at a random
 * offset within the spread radius. params() declares the tunable values with defaults, and cast()
 * repeats those defaults as fallbacks, so a changed default has to be changed in both places.
 * cast() only picks positions and reads settings. Landing damage, the damage cap and the area stun
 * are passed to SpellMakerUtil's falling-block spawner, which handles the block from then on.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Drops one or more falling anvils over the target from a configurable height, with optional area stun on landing. */
public class AnvilDropSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "anvil_drop"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Anvil Drop"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:physical", "School"),
                ParamDef.floatParam("damage", 8f, "Impact Damage"),
                ParamDef.intParam("maxDamageCap", 40, "Max Damage Cap (vanilla falling-block scaling)"),
                ParamDef.intParam("anvilCount", 1, "Number of Anvils"),
                ParamDef.floatParam("dropHeight", 12f, "Height Above Target"),
                ParamDef.floatParam("spreadRadius", 2f, "Spread Radius (for multiple anvils)"),
                ParamDef.floatParam("targetDistance", 6f, "Max Cast Distance"),
                ParamDef.floatParam("impactRadius", 2f, "Stun Effect Radius on Landing"),
                ParamDef.intParam("stunDurationTicks", 20, "Stun (Slowness) on Landing (ticks)"),
                ParamDef.intParam("stunAmplifier", 4, "Stun (Slowness) Amplifier")));
        // The shared spell-only parameters are appended after the template's own entries, so the
        // template-specific ones keep their order at the top of the list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports that it handled the cast, the method returns at
        // once and no anvil is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float damage = v.getFloat("damage", 8f);
        // The cap, the count and the stun duration are clamped to at least 1, and the amplifier to
        // at least 0. A zero or negative setting therefore still yields one anvil and a usable
        // effect. Damage, height, spread and the radii are used as given.
        int cap = Math.max(1, v.getInt("maxDamageCap", 40));
        int count = Math.max(1, v.getInt("anvilCount", 1));
        float dropHeight = v.getFloat("dropHeight", 12f);
        float spread = v.getFloat("spreadRadius", 2f);
        float range = v.getFloat("targetDistance", 6f);
        float impactRadius = v.getFloat("impactRadius", 2f);
        int stunDuration = Math.max(1, v.getInt("stunDurationTicks", 20));
        int stunAmplifier = Math.max(0, v.getInt("stunAmplifier", 4));
        MobEffect stunEffect = MobEffects.f_19597_;

        // Every anvil in the cast shares this one center point, which DrawnSpellUtil chooses from
        // the caster and the cast distance.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, range);
        for (int i = 0; i < count; i++) {
            // Offsets use polar sampling: a random angle over a full turn and a random distance
            // scaled by spread. For example, an angle of π/2 with a distance of 1.5 gives dx ≈ 0
            // and dz = 1.5. Because the distance is sampled directly rather than by its square
            // root, drops bunch toward the center instead of covering the disc evenly.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = level.f_46441_.m_188500_() * spread;
            double dx = Math.cos(angle) * dist;
            double dz = Math.sin(angle) * dist;
            // The drop height is added only to the vertical coordinate, before the three values
            // are turned into a block position.
            BlockPos spawnPos = BlockPos.m_274561_(center.f_82479_ + dx, center.f_82480_ + dropHeight, center.f_82481_ + dz);
            // Each anvil gets the same block state, damage, cap and stun values, so a single cast
            // never varies its impact between anvils.
            SpellMakerUtil.spawnDespawningFallingBlockWithLandingEffect(level, spawnPos, Blocks.f_50322_.m_49966_(), caster,
                    damage, cap, impactRadius, stunEffect, stunDuration, stunAmplifier);
        }
    }
}
