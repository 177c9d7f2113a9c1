/*
 * Casts an instant X-shaped slash a set distance in front of the caster's eyes. cast reads the
 * parameters, builds two axes perpendicular to the view direction, and works out four corner
 * points around the slash centre. It then calls strike once for each diagonal stroke. Each strike
 * draws a particle line and damages the entities gathered along it. Both strikes share one set, so
 * an entity crossed by both strokes is damaged only once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class CrossSlashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "cross_slash"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Cross Slash"; }

    /**
     * Template-specific settings come first, followed by the shared spell-only parameters.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("distance", 3F, "Distance in Front of Caster"),
                ParamDef.floatParam("armLength", 2.5F, "Length of Each Diagonal Stroke"),
                ParamDef.floatParam("slashThickness", 0.4F, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 14F, "Damage"),
                // DoT — see SpellMakerUtil.dotParams.
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast, none of the slash below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        float distance = p.getFloat("distance", 3F);
        float armLength = p.getFloat("armLength", 2.5F);
        float thickness = p.getFloat("slashThickness", 0.4F);
        float damage = p.getFloat("damage", 14F);
        String school = p.getString("school", "irons_spellbooks:evocation");
        // The resolved particle may be null; strike then skips drawing but still deals damage.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));

        // Build the X's plane perpendicular to where the player is facing, so
        // its orientation matches where the slash was triggered, not some
        // fixed world axis.
        Vec3 look = caster.m_20154_().m_82541_();
        // Crossing the look with world-up gives a horizontal axis perpendicular to the look.
        // Looking within about 5.7 degrees of straight up or down drops its squared length under
        // 0.01, so world-x is used instead to keep a usable axis.
        Vec3 up = look.m_82537_(new Vec3(0, 1, 0));
        if (up.m_82556_() < 0.01) {
            up = look.m_82537_(new Vec3(1, 0, 0));
        }
        up = up.m_82541_();
        // Crossing the two gives a third axis perpendicular to both, so the X lies in a plane
        // facing the caster.
        Vec3 right = up.m_82537_(look).m_82541_();

        Vec3 slashCenter = caster.m_146892_().m_82549_(look.m_82490_(distance));

        // Each corner is offset armLength along both axes, and opposite corners pair into the two
        // diagonals through slashCenter. Each stroke is therefore 2·√2·armLength long, about 7.07
        // blocks at the default 2.5.
        Vec3 topRight = slashCenter.m_82549_(right.m_82490_(armLength)).m_82546_(up.m_82490_(armLength));
        Vec3 bottomLeft = slashCenter.m_82546_(right.m_82490_(armLength)).m_82549_(up.m_82490_(armLength));
        Vec3 topLeft = slashCenter.m_82549_(right.m_82490_(armLength)).m_82549_(up.m_82490_(armLength));
        Vec3 bottomRight = slashCenter.m_82546_(right.m_82490_(armLength)).m_82546_(up.m_82490_(armLength));

        // Shared across both strikes, so an entity found along both strokes, such as one at the
        // centre, takes damage once.
        Set<LivingEntity> hitAlready = new HashSet<>();
        strike(level, caster, p, topRight, bottomLeft, damage, school, thickness, particle, hitAlready);
        strike(level, caster, p, topLeft, bottomRight, damage, school, thickness, particle, hitAlready);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues p,
                         Vec3 from, Vec3 to, float damage, String school, float thickness,
                         ParticleOptions particle, Set<LivingEntity> hitAlready) {
        if (particle != null) {
            // This gives about five particles per block, never fewer than four; the default
            // 7.07-block stroke gives (int)35.35 = 35.
            int count = Math.max(4, (int) (from.m_82554_(to) * 5));
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, count);
        }

        List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        for (LivingEntity target : hit) {
            // Set.add returns false for an entity already struck by the earlier stroke, which
            // skips its second hit.
            if (hitAlready.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            }
        }
    }
}
