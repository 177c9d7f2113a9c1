/*
 * Casts an instant area strike at the ground point that DrawnSpellUtil.enemyGroundPoint picks.
 * Every enemy within radius of that point takes baseDamage plus damagePerNeighbour for each other
 * enemy within crushRadius of it, capped at maxDamage. Damage for all foes is worked out in a
 * first pass and applied in a second. Each foe then gets a downward push and an anvil prop that
 * travels onto it, and one landing sound plays at the site.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Foes massed close together are easier to crush: every enemy inside the field takes a base
 * hit plus extra damage for each other enemy standing near it (up to a cap), and is pushed
 * down as an anvil drops onto it.
 */
public class PackCrusherSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "pack_crusher"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Pack Crusher"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:anvil", "Crusher Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24.0f, "Cast Range"),
                ParamDef.floatParam("radius", 6.0f, "Area Radius"),
                ParamDef.floatParam("crushRadius", 3.0f, "Neighbour Radius"),
                ParamDef.floatParam("baseDamage", 2.0f, "Base Damage"),
                ParamDef.floatParam("damagePerNeighbour", 3.0f, "Extra Damage per Nearby Enemy"),
                ParamDef.floatParam("maxDamage", 30.0f, "Damage Cap")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 site = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 24.0f));
        List<LivingEntity> foes = DrawnSpellUtil.enemiesNear(level, caster, site, v.getFloat("radius", 6.0f));
        double crushRadius = v.getFloat("crushRadius", 3.0f);

        // Compute EVERY foe's damage before hitting any, so the count doesn't shift mid-way.
        Map<LivingEntity, Float> damages = new HashMap<>();
        for (LivingEntity f : foes) {
            int neighbours = 0;
            for (LivingEntity other : foes) {
                // Each pair is counted from both sides, so two foes within crushRadius of each
                // other each gain one neighbour, and the distance test includes the boundary.
                if (other != f && other.m_20270_(f) <= crushRadius) neighbours++;
            }
            float dmg = v.getFloat("baseDamage", 2.0f) + neighbours * v.getFloat("damagePerNeighbour", 3.0f);
            // Worked example with the defaults: a foe with three neighbours takes 2 + 3 × 3 = 11,
            // and one with ten neighbours computes 32 and is capped at 30.
            damages.put(f, Math.min(v.getFloat("maxDamage", 30.0f), dmg));
        }

        String school = v.getString("school", "irons_spellbooks:evocation");
        // HashMap iteration order is unspecified, so foes are hit, and their anvils spawn, in no
        // fixed order.
        for (Map.Entry<LivingEntity, Float> e : damages.entrySet()) {
            LivingEntity f = e.getKey();
            SpellMakerUtil.applyDamage(level, caster, caster, f, e.getValue(), school, v);
            f.m_5997_(0.0, -0.4, 0.0);   // pushed down by the weight above
            f.f_19864_ = true;
            // The weight drops onto them.
            Vec3 ftop = f.m_20182_().m_82520_(0.0, f.m_20206_() + 3.0f, 0.0);
            // The anvil prop starts 3 blocks above the foe's top, which is its position plus
            // m_20206_, and travels down to that top. The callback sends a small crit burst at
            // each position p that travel hands it.
            SpellFx.travel(level, SpellVisualProp.spawn(level, ftop, v, "mainVisual", "minecraft:anvil", 8),
                    ftop, f.m_20182_().m_82520_(0.0, f.m_20206_(), 0.0), 3, null,
                    p -> SpellParticles.send(level, ParticleTypes.f_123797_, p.f_82479_, p.f_82480_, p.f_82481_, 8, 0.3, 0.1, 0.3, 0.1));
        }
        // The landing sound plays once per cast at the site, even when no foe was found.
        SpellMakerUtil.playSoundId(level, site, "minecraft:block.anvil.land", 1.2f, 0.6f);
    }
}
