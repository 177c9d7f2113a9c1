/*
 * Fires a fan of split-bomb projectiles, each configured from the same parameters. cast() first
 * offers the cast to the entity-or-spell override. Otherwise it clamps the bomb count and builds a
 * sideways axis perpendicular to the aim. For each bomb it then turns the aim toward that axis by
 * an angle spaced evenly across the fan width, and spawns the bomb from one shared point just
 * ahead of the caster.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSplitProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fanned cluster-bomb volley: N split-bombs fired in an even spread across
 * a fan. A bound entity or imported spell takes over the cast when one is
 * configured.
 */
public class ClusterSplitSpellTemplate implements SpellMakerTemplate {

    /** Upper limit on the number of bombs in one fan. */
    private static final int MAX_FAN = 10;

    @Override public String id() { return "cluster_split"; }

    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }

    @Override public String displayName() { return "Cluster Split"; }

    @Override public List<ParamDef> params() {
        // The fanCount label embeds MAX_FAN, so the text shown always matches the clamp applied in
        // cast.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.itemParam("secondaryVisual", "minecraft:snowball", "Secondary Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10f, "Primary Damage"),
                ParamDef.floatParam("radius", 2.5f, "Primary Radius"),
                ParamDef.intParam("splitCount", 3, "Secondaries Per Bomb"),
                ParamDef.floatParam("secondaryDamage", 6f, "Secondary Damage"),
                ParamDef.floatParam("secondaryRadius", 1.8f, "Secondary Radius"),
                ParamDef.intParam("fanCount", 4, "Number of Bombs (capped at " + MAX_FAN + ")"),
                ParamDef.floatParam("fanSpreadDegrees", 60f, "Total Fan Width (degrees)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        float damage = p.getFloat("damage", 10f);
        float radius = p.getFloat("radius", 2.5f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle",
                "minecraft:crit"));

        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, damage, radius, school, particle)) return;

        // Clamped to 1..MAX_FAN: a fanCount of 0 or below fires one bomb, and 25 fires ten.
        int fance = Math.min(MAX_FAN, Math.max(1, p.getInt("fanCount", 4)));
        double spreadRad = Math.toRadians(p.getFloat("fanSpreadDegrees", 60f));

        Vec3 aim = caster.m_20154_().m_82541_();
        // Spread the volley across the caster's horizontal "right" axis.
        Vec3 right = aim.m_82537_(new Vec3(0, 1, 0));
        // When the aim points straight up or down it is parallel to world up, so that cross
        // product is near zero; crossing with the x axis instead still gives a perpendicular.
        if (right.m_82556_() < 1.0E-4) right = aim.m_82537_(new Vec3(1, 0, 0));
        // Normalized so that sin(t) scales a unit-length sideways offset.
        right = right.m_82541_();

        // Every bomb shares this start point, half a block along the aim from the cast origin.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(aim.m_82490_(0.5));
        for (int i = 0; i < fance; i++) {
            // Maps i to an angle from -spread/2 to +spread/2. With 4 bombs over 60 degrees, t is
            // -30, -10, 10 and 30 degrees. A single bomb gets t = 0, which also avoids dividing by
            // fance - 1 = 0.
            double t = fance == 1 ? 0 : (2.0 * i / (fance - 1) - 1.0) * spreadRad / 2.0;
            // cos(t)·aim + sin(t)·right rotates the aim within the plane of aim and right;
            // normalizing keeps the length at 1.
            Vec3 dir = aim.m_82490_(Math.cos(t)).m_82549_(right.m_82490_(Math.sin(t))).m_82541_();

            CraftedSplitProjectile bomb = new CraftedSplitProjectile(level, caster);
            bomb.configure(p);
            bomb.setModelId(p.getString("mainVisualModel", ""));
            bomb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Launched at speed 1.4 with zero inaccuracy, so the spread comes only from the
            // computed angles.
            bomb.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0.0f);
            level.m_7967_(bomb);
        }
    }
}
