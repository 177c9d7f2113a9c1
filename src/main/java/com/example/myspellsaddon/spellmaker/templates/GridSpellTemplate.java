/*
 * Fires a square volley of impact projectiles from the caster's eye. Each projectile aims at one
 * cell of an N-by-N grid on a plane placed a set distance ahead along the look direction.
 * Horizontal and vertical axes are built perpendicular to that direction, and the cell spacing
 * sets how far apart the aim points sit. If an entity or spell override handles the cast, no
 * projectiles are fired.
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

public class GridSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "grid"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GEOMETRY; }

    @Override
    public String displayName() { return "Grid"; }

    @Override
    public List<ParamDef> params() {
        // A mutable list is needed so the shared entity and spell parameters can be appended after
        // the template's own.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual",       "minecraft:snowball",  "Visual"),
                ParamDef.particleParam("particle",     "minecraft:crit",      "Particle"),
                ParamDef.schoolParam("school",         "irons_spellbooks:fire","School"),
                ParamDef.floatParam("damage",          8.0f,                  "Damage Per Shot"),
                ParamDef.floatParam("radius",          1.5f,                  "Radius Per Shot"),
                ParamDef.intParam("gridSize",          3,                     "Grid Size (NxN)"),
                ParamDef.floatParam("distance",        6.0f,                  "Grid Distance"),
                ParamDef.floatParam("spacing",         1.5f,                  "Grid Cell Spacing"),
                ParamDef.floatParam("projectileSpeed", 1.0f,                  "Projectile Speed"),
                ParamDef.boolParam("damageOverTime",   false,                 "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks",  60,                    "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval",   10,                    "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // The override receives this template's damage, radius, school and resolved particle. If
        // it handles the cast, no projectiles are spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, entity, v,
                v.getFloat("damage", 8.0f), v.getFloat("radius", 1.5f),
                v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) return;

        // Clamped to 1..9, so at most 81 projectiles spawn per cast: 12 becomes 9 and 0 becomes 1.
        int   gridSize        = Math.max(1, Math.min(9, v.getInt("gridSize", 3)));
        float distance        = v.getFloat("distance", 6.0f);
        float spacing         = v.getFloat("spacing", 1.5f);
        float projectileSpeed = v.getFloat("projectileSpeed", 1.0f);

        Vec3 direction = entity.m_20154_();
        Vec3 eye       = entity.m_146892_();
        // This point lies distance units ahead of the eye along the look direction and becomes the
        // middle of the grid.
        Vec3 gridCenter = eye.m_82549_(direction.m_82490_(distance));

        // Build right and up axes perpendicular to the cast direction
        Vec3 right = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
        // Right is the horizontal part of the direction turned by 90 degrees. When the caster
        // looks straight up or down that part has no length, so a fixed x axis is used instead.
        if (right.m_82556_() < 1.0E-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        // The cross product of direction and right is perpendicular to both, giving the second
        // axis of the grid plane.
        Vec3 up = direction.m_82537_(right).m_82541_();

        // Centres the indices around zero. With gridSize 3, half is 1, so columns map to -1, 0 and
        // 1 times spacing. With gridSize 4, half is 1.5, giving offsets from -1.5 to 1.5.
        double half = (gridSize - 1) / 2.0;
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                // Using half - row places row 0 at the positive end of the up axis, with later
                // rows stepping the other way.
                Vec3 target    = gridCenter
                        .m_82549_(right.m_82490_((col - half) * spacing))
                        .m_82549_(up.m_82490_((half - row) * spacing));
                // Each shot aims from the eye at its own cell, so the volley fans out with
                // distance instead of flying in parallel.
                Vec3 shotDir = target.m_82546_(eye).m_82541_();

                // Each cell gets a fresh projectile, configured from the same parameters and
                // started at the eye.
                CraftedImpactProjectile proj = new CraftedImpactProjectile(level, entity);
                proj.configure(v);
                proj.setModelId(v.getString("mainVisualModel", ""));
                proj.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
                // Launched at projectileSpeed with zero inaccuracy, so each shot heads straight
                // for its cell.
                proj.m_6686_(shotDir.f_82479_, shotDir.f_82480_, shotDir.f_82481_, projectileSpeed, 0);
                level.m_7967_(proj);
            }
        }
    }
}
