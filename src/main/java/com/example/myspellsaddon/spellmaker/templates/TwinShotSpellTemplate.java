/*
 * Fires two parallel bolts, one on each side of the caster's line of sight, unless the
 * entity-or-spell override takes the cast first. The lateral axis comes from the horizontal part
 * of the look vector. Each bolt spawns at laneOffset times a side sign along that axis, starting
 * from a point 0.5 ahead of the eye. Both bolts then launch along the unmodified look vector at a
 * fixed speed.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Twin Shot" — two {@link CraftedImpactProjectile} bolts launched side-by-side,
 * offset left and right of the caster's centerline. Each projectile's model
 * comes from {@code mainVisualModel}.
 *
 * <p>Uses the entity-or-spell override dispatch before firing.</p>
 */
public class TwinShotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "twin_shot"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Twin Shot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0F, "Damage Per Bolt"),
                ParamDef.floatParam("radius", 2.5F, "Radius"),
                ParamDef.floatParam("laneOffset", 0.75F, "Half-Distance Between the Two Bolts"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // The override receives this template's damage, radius, school and particle, and a true
        // result ends the cast before any bolt is created.
        if (SpellMakerUtil.tryEntityOrSpellOverride(
                level, caster, values,
                values.getFloat("damage", 10.0F),
                values.getFloat("radius", 2.5F),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        float laneOffset = values.getFloat("laneOffset", 0.75F);

        Vec3 look = caster.m_20154_();
        // Lateral axis: cross of look with world-up. Falls back to +X if the caster is pointing straight up/down.
        Vec3 planar = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look with almost no horizontal part gives no usable cross product, so +X is used as
        // the side axis.
        Vec3 lateral = planar.m_82556_() < 1.0E-4
                ? new Vec3(1, 0, 0)
                : planar.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 eye = caster.m_146892_();
        // Center both bolts slightly forward of the eye.
        Vec3 center = eye.m_82549_(look.m_82490_(0.5));
        // The speed is fixed at 1.4 and is not read from values.
        float speed = 1.4F;

        // With laneOffset 0.75, the bolts start 0.75 to each side and 1.5 apart; a negative offset
        // only swaps the sides, and 0 stacks both bolts on the center.
        for (int side : new int[]{-1, 1}) {
            Vec3 spawn = center.m_82549_(lateral.m_82490_(laneOffset * side));
            CraftedImpactProjectile bolt = new CraftedImpactProjectile(level, caster);
            bolt.configure(values);
            // An empty string is passed when no mainVisualModel value is set.
            bolt.setModelId(values.getString("mainVisualModel", ""));
            bolt.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            // Both bolts share one direction, so they keep their 2 × laneOffset spacing in flight.
            bolt.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.0F);
            level.m_7967_(bolt);
        }
    }
}
