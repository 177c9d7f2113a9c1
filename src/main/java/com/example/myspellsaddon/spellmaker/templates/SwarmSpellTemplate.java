/*
 * Builds and fires a volley of homing projectiles, each aimed in advance at a chosen target. cast
 * first offers the damage, radius, school and particle to SpellMakerUtil.tryEntityOrSpellOverride
 * and stops if that returns true. Otherwise it collects living entities in a box around the
 * caster, sorts them by a distance value to the caster, and lets launchMultipleIndexed build one
 * projectile per index. The index then picks that projectile's preset target from the sorted list.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedHomingProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class SwarmSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "swarm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Swarm";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 12f, "Damage"),
            ParamDef.floatParam("radius", 2.5f, "Radius"),
            ParamDef.floatParam("turnStrength", 0.35f, "Turn Strength (0-1)"),
            ParamDef.intParam("homingLifetimeTicks", 100, "Lifetime Ticks"),
            ParamDef.floatParam("targetSearchRadius", 20f, "Target Search Radius"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // One particle slot defaulting to crit is added, then the shared projectile-count and
        // entity/spell groups, all after this template's own entries.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.projectileCountParams());
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A true result means the override handled the cast, so no projectiles are built. The
        // defaults passed here match the ones declared in params().
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 12f), p.getFloat("radius", 2.5f),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) return;

        double searchR = p.getFloat("targetSearchRadius", 20f);
        // The box reaches searchR on either side of the caster along each axis. With the default
        // of 20 it is 40 blocks wide on every axis.
        AABB area = new AABB(caster.m_20185_() - searchR, caster.m_20186_() - searchR, caster.m_20189_() - searchR,
                caster.m_20185_() + searchR, caster.m_20186_() + searchR, caster.m_20189_() + searchR);
        // The filter drops the caster itself and any entity whose m_6084_ is false. Copying into
        // an ArrayList gives a list that can be sorted in place.
        List<LivingEntity> targets = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_()));
        // The sort puts the smallest m_20280_ value first, so index 0 is the target closest to the
        // caster by that measure.
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(caster)));

        // The lambda runs once per projectile index i. Every projectile is configured from the
        // same ParamValues before it gets a target.
        SpellMakerUtil.launchMultipleIndexed(level, caster, p, i -> {
            CraftedHomingProjectile projectile = new CraftedHomingProjectile(level, caster);
            projectile.configure(p);
            projectile.setModelId(p.getString("mainVisualModel", ""));
            // When nothing was found, the projectile is launched with no preset target. Example: 5
            // projectiles and 2 targets pick indices 0,1,0,1,0 through i % 2.
            if (!targets.isEmpty()) {
                // Round-robin each missile over the nearest living entities
                projectile.presetTarget(targets.get(i % targets.size()));
            }
            return projectile;
        });
    }
}
