/*
 * Casts an instant fire burst at a point chosen by DrawnSpellUtil.enemyFeetPoint within the cast
 * range, and treats each enemy in the radius one of two ways. Burning targets have their remaining
 * burn cleared and turned into bonus damage, with flame visuals at their body centre. Targets that
 * are not burning take light damage and are set alight. The sound played after the loop depends on
 * whether any detonation happened. The parameter list is this template's own eight definitions
 * followed by the shared DoT, particle-slot and spell-only groups, and cast reads them back by key
 * with the same defaults.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Flashpoint — a two-tier burst. Non-burning enemies in the blast get hit lightly <b>and</b> ignited;
 * already-burning enemies have their fire put out and take heavy damage that scales with how much burn was left on them.
 */
public class FlashpointSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "flashpoint"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Flashpoint"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Burst Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.floatParam("radius", 6f, "Radius"),
                ParamDef.floatParam("baseDamage", 4f, "Burst Damage"),
                ParamDef.floatParam("damagePerFireSecond", 1.5f, "Extra Damage per Second of Burn Left"),
                ParamDef.floatParam("unlitDamage", 2f, "Damage to Enemies Not Burning"),
                ParamDef.intParam("igniteSeconds", 5, "Ignite Non-Burning Enemies (seconds)")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast it returns true, and none of the burst
        // logic below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 spot = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("range", 24f));
        String school = p.getString("school", "irons_spellbooks:fire");
        // Set by any burning target, so the closing sound can tell a real detonation from a plain
        // ignite burst.
        boolean anyBurning = false;
        for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, spot, p.getFloat("radius", 6f))) {
            if (t.m_6060_()) {
                anyBurning = true;
                // Remaining fire time is in ticks (20 per second), so 60 ticks left gives 3
                // seconds, and with the defaults the damage is 4 + 3 × 1.5 = 8.5.
                float burnSeconds = t.m_20094_() / 20f;
                // The burn is read on the line above before it is cleared here; in the other order
                // burnSeconds would always be 0 and only base damage would land.
                t.m_20095_(); // burn spent into this detonation
                SpellMakerUtil.applyDamage(level, caster, caster, t,
                        p.getFloat("baseDamage", 4f) + burnSeconds * p.getFloat("damagePerFireSecond", 1.5f),
                        school, p);
                // Half the bounding-box height above the feet position, so the prop and particles
                // appear at the target's middle.
                Vec3 mid = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
                SpellVisualProp.spawn(level, mid, p, "mainVisual", "minecraft:fire_charge", 8);
                SpellParticles.send(level, ParticleTypes.f_123756_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 10, 0.3, 0.3, 0.3, 0);
                SpellParticles.send(level, ParticleTypes.f_123813_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 1, 0, 0, 0, 0);
            } else {
                SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("unlitDamage", 2f), school, p);
                // Negative igniteSeconds values are clamped to 0 before being passed on.
                t.m_20254_(Math.max(0, p.getInt("igniteSeconds", 5)));
            }
        }
        // Explosion sound if at least one burning target was detonated, otherwise the fire-charge
        // sound, both at pitch 1.3.
        SpellMakerUtil.playSoundId(level, spot, anyBurning ? "minecraft:entity.generic.explode" : "minecraft:item.firecharge.use", 1.0f, 1.3f);
    }
}
