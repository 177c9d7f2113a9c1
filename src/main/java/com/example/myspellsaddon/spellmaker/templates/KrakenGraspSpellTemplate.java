package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Kraken's Grasp (template). A ring of tentacles around a point at an
 * enemy's feet slams down at once, each drawn as a particle path from
 * its tip to the centre and damaging the area at its tip. After a
 * short delay the centre is constricted for a larger, heavier hit.
 */
public class KrakenGraspSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on tentacles per cast, which limits particle paths and damage checks.
     */
    private static final int MAX_TENTACLE_COUNT = 48;

    /**
     * Identifier under which this template is registered; changing it breaks references to spells
     * built from it.
     */
    @Override public String id() { return "kraken_grasp"; }
    @Override public com.example.myspellsaddon.spellmaker.TemplateCategory category() { return com.example.myspellsaddon.spellmaker.TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Kraken's Grasp"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("tentacleParticle", "minecraft:squid_ink", "Tentacle Particle"),
                ParamDef.particleParam("foamParticle", "minecraft:bubble_pop", "Foam Splash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),

                // Ring of slam tentacles: N tentacles equally spaced on a
                // ring of radius R around the anchor point.
                ParamDef.intParam("tentacleCount", 8, "Tentacle Count"),
                ParamDef.floatParam("ringRadius", 6f, "Tentacle Ring Radius"),
                ParamDef.floatParam("slamDamage", 6f, "Tentacle Slam Damage"),

                // Constrict burst at the anchor after the delay.
                ParamDef.intParam("constrictDelayTicks", 10, "Constrict Delay"),
                ParamDef.floatParam("constrictRadius", 3.5f, "Constrict Radius"),
                ParamDef.floatParam("constrictDamage", 22f, "Constrict Damage"),
                ParamDef.floatParam("collisionRadius", 1.6f, "Tentacle Collision Thickness")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Searches within 18 blocks. The anchor is taken once here, and the delayed constrict hits
        // this same point even if the enemy moves.
        Vec3 anchor = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        net.minecraft.core.particles.ParticleOptions tentacleParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("tentacleParticle", "minecraft:squid_ink"));
        net.minecraft.core.particles.ParticleOptions foamParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("foamParticle", "minecraft:bubble_pop"));

        // Slam ring: each tentacle is a straight particle path from its
        // tip on the ring to the anchor.
        int count = Math.min(MAX_TENTACLE_COUNT, Math.max(1, values.getInt("tentacleCount", 8)));
        double ringRadius = values.getFloat("ringRadius", 6f);
        for (int i = 0; i < count; i++) {
            // Equal spacing around the ring. For example, 8 tentacles are 45 degrees apart.
            double angle = (Math.PI * 2 * i) / count;
            // Tips lie on the anchor's horizontal plane, at the same height.
            Vec3 tip = anchor.m_82520_(Math.cos(angle) * ringRadius, 0, Math.sin(angle) * ringRadius);
            if (foamParticle != null) {
                SpellParticles.send(level, foamParticle, tip.f_82479_, tip.f_82480_, tip.f_82481_, 20, 0.4, 0.1, 0.4, 0.03);
            }
            if (tentacleParticle != null) {
                // Interpolates from the tip (t = 0) to the anchor (t = 1) in 16 steps.
                BranchingParticleUtil.drawPath(level, tentacleParticle, t -> tip.m_165921_(anchor, t), 16);
            }
            // Damage is applied at each tip, not along the path. Overlapping tip areas can hit one
            // entity more than once.
            BranchingParticleUtil.damageArea(level, caster, tip,
                    values.getFloat("collisionRadius", 1.6f),
                    values.getFloat("slamDamage", 6f),
                    values.getString("school", "irons_spellbooks:ice"));
        }

        // Constrict burst
        DelayedTaskScheduler.schedule(() -> {
            // The constrict is skipped if the caster died during the delay.
            if (!caster.m_6084_()) return;
            if (tentacleParticle != null) {
                SpellParticles.send(level, tentacleParticle, anchor.f_82479_, anchor.f_82480_ + 1.0, anchor.f_82481_,
                        150, 2.5, 1.5, 2.5, 0.08);
            }
            BranchingParticleUtil.damageArea(level, caster, anchor,
                    values.getFloat("constrictRadius", 3.5f),
                    values.getFloat("constrictDamage", 22f),
                    values.getString("school", "irons_spellbooks:ice"));
        }, Math.max(1, values.getInt("constrictDelayTicks", 10)));
    }
}
