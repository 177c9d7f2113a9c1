/*
 * Builds a projectile that drops onto a point: after the entity-or-spell override check, it takes
 * DrawnSpellUtil.enemyFeetPoint within aimRange, raises it by dropHeight, places a configured
 * CraftedImpactProjectile there and launches it along (0, -1, 0) at dropSpeed.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
 * Drop Shot: picks an impact point within aim range, spawns a projectile high above
 * it and fires it straight down onto that point.
 */
public class DropShotSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "drop_shot"; }

    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override public String displayName() { return "Drop Shot"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the entity and spell parameters
        // are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 18.0f, "Damage"),
            ParamDef.floatParam("radius", 3.0f, "Radius"),
            ParamDef.floatParam("aimRange", 20.0f, "Max Aim Range for the Impact Point"),
            ParamDef.floatParam("dropHeight", 12.0f, "Spawn Height Above the Impact Point"),
            ParamDef.floatParam("dropSpeed", 1.6f, "Downward Launch Speed"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override receives the damage, radius, school and resolved particle; when it returns
        // true, no projectile is spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 18.0f), params.getFloat("radius", 3.0f),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) return;

        float aimRange = params.getFloat("aimRange", 20.0f);
        float dropHeight = params.getFloat("dropHeight", 12.0f);
        // The floor of 0.1 means a zero or negative dropSpeed still launches the shot downward.
        float dropSpeed = Math.max(0.1f, params.getFloat("dropSpeed", 1.6f));

        // With the defaults the spawn point is 12 above the found point; a negative dropHeight
        // would place it below that point.
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, aimRange).m_82520_(0, dropHeight, 0);

        CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
        // configure receives params before the projectile is placed, and the model id falls back
        // to an empty string when mainVisualModel is unset.
        shot.configure(params);
        shot.setModelId(params.getString("mainVisualModel", ""));
        shot.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_); // spawn above the aimed point, fire straight down
        shot.m_6686_(0.0, -1.0, 0.0, dropSpeed, 0.0f);
        // The projectile is added to the level only after its position and launch are set, so it
        // starts out already moving.
        level.m_7967_(shot);
    }
}
