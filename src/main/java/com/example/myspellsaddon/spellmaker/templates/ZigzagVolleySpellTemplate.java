/*
 * Builds a spell that fires a capped series of projectiles, each tilted alternately to one side or
 * the other of the caster's aim. The cast first offers the parameters to an entity-or-spell
 * override and stops if that handles them. Otherwise it clamps the shot count and stagger, then
 * schedules one delayed task per shot. Each task re-reads the caster's look direction when it
 * runs, so later shots follow where the caster is aiming at that moment, and it skips its shot if
 * the caster has died.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
 * Zigzag Volley (Unique): a capped barrage of template-built projectiles alternating left and right
 * off the caster's aim line, launched one by one with a configurable stagger.
 */
public class ZigzagVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on shots per cast; cast clamps the requested count into 1..24, so a request of
     * 100 fires 24 and a request of 0 or less fires 1.
     */
    private static final int MAX_COUNT = 24;

    @Override public String id() { return "zigzag_volley"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Zigzag Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0F, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0F, "Explosion Radius"),
                ParamDef.intParam("count", 10, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.intParam("staggerTicks", 2, "Ticks Between Shots"),
                ParamDef.floatParam("swingDegrees", 18.0F, "Left/Right Swing Off the Aim Line"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 6.0F), params.getFloat("radius", 2.0F),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) return;

        int count = Math.min(MAX_COUNT, Math.max(1, params.getInt("count", 10)));
        // Stagger is at least one tick; with the defaults of 10 shots and 2 ticks, delays run 0,
        // 2, 4 ... 18, so the volley spans 18 ticks.
        int stagger = Math.max(1, params.getInt("staggerTicks", 2));
        // Converted to radians once; the default 18 degrees is about 0.314 rad, used with opposite
        // signs for the two sides.
        double swing = Math.toRadians(params.getFloat("swingDegrees", 18.0F));

        for (int i = 0; i < count; i++) {
            // Copied into an effectively final local so the scheduled lambda can capture this
            // shot's index.
            final int shot = i;
            // Alternate left/right so successive shots weave across the base aim direction.
            double side = (shot % 2 == 0) ? -swing : swing;
            // Shot i runs after i times stagger ticks, so shot 0 is scheduled with no delay.
            DelayedTaskScheduler.schedule(() -> {
                if (!caster.isAlive()) return;
                Vec3 look = caster.getLookAngle().normalize();
                // The lateral axis is look crossed with world up; when aiming almost straight up
                // or down that product nearly vanishes, so the world X axis is used instead to
                // keep perp a usable unit vector.
                Vec3 perp = look.cross(new Vec3(0, 1, 0));
                if (perp.lengthSqr() < 1.0E-4) perp = look.cross(new Vec3(1, 0, 0));
                perp = perp.normalize();
                // Tilt the direction `side` radians away from the aim line along the lateral axis.
                Vec3 dir = look.scale(Math.cos(side)).add(perp.scale(Math.sin(side))).normalize();
                // Spawns half a block ahead of the cast origin along the untilted aim, so every
                // shot starts from the same point and only its direction differs.
                Vec3 from = SpellMakerUtil.castOrigin(caster).add(look.scale(0.5));

                CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
                // The projectile takes its remaining settings from the same parameter set, and the
                // model id falls back to an empty string.
                projectile.configure(params);
                projectile.setModelId(params.getString("mainVisualModel", ""));
                projectile.setPos(from.x, from.y, from.z);
                // Speed 1.4 with zero inaccuracy, so the only spread comes from the swing.
                projectile.shoot(dir.x, dir.y, dir.z, 1.4F, 0.0F);
                level.addFreshEntity(projectile);
            }, shot * stagger);
        }
    }
}
