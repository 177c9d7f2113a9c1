/*
 * Drops a column of projectiles, one after another and from rising heights, onto a point near an
 * enemy's feet. cast resolves the landing point once, then schedules each shot through
 * DelayedTaskScheduler with a stagger. Each scheduled task checks the caster again, picks a random
 * horizontal offset and spawns a CraftedImpactProjectile launched straight down. An entity or
 * spell override can replace the whole column.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

public class PillarDropSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the shots one cast schedules.
     */
    private static final int MAX_COUNT = 24;

    @Override
    public String id() {
        return "pillar_drop";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Pillar Drop";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.floatParam("aimRange", 22.0f, "Aim Range for the Impact Column"),
                ParamDef.intParam("count", 8, "Shots in the Column (capped at 24)"),
                ParamDef.floatParam("baseHeight", 10.0f, "First Shot's Height Above Target"),
                ParamDef.floatParam("heightStep", 1.5f, "Extra Height Per Later Shot"),
                ParamDef.intParam("dropStaggerTicks", 4, "Ticks Between Drops"),
                ParamDef.floatParam("dropSpeed", 1.6f, "Downward Launch Speed"),
                ParamDef.floatParam("scatter", 0.4f, "Random Horizontal Spread of the Column"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // The override check runs before any scheduling and receives the damage, radius, school
        // and resolved particle; the particle may be null.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // The count is clamped to 1..24; a count of 0 still drops one shot, and 100 drops 24.
        int count = Math.min(MAX_COUNT, Math.max(1, values.getInt("count", 8)));
        Vec3 landing = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 22.0f));
        float baseHeight = values.getFloat("baseHeight", 10.0f);
        float heightStep = values.getFloat("heightStep", 1.5f);
        // The stagger is at least one tick, and shot i is scheduled i * stagger ticks out; with 8
        // shots at 4 ticks, the last is scheduled 28 ticks out.
        int stagger = Math.max(1, values.getInt("dropStaggerTicks", 4));
        // Launch speed is floored at 0.1.
        float dropSpeed = Math.max(0.1f, values.getFloat("dropSpeed", 1.6f));
        float scatter = values.getFloat("scatter", 0.4f);
        for (int i = 0; i < count; i++) {
            // i is copied to an effectively final local so the lambda can capture it.
            final int index = i;
            DelayedTaskScheduler.schedule(() -> {
                // Each shot checks the caster when its task runs, so later shots can be skipped
                // after earlier ones have already dropped.
                if (!caster.m_6084_()) {
                    return;
                }
                // The horizontal offset on each axis is a fresh random value within
                // -scatter..+scatter. The height is baseHeight + heightStep * index, so with the
                // defaults shot 0 starts 10 blocks up and shot 7 starts at 20.5.
                Vec3 spawn = landing.m_82520_((level.f_46441_.m_188500_() - 0.5d) * 2.0d * scatter, baseHeight + (heightStep * index), (level.f_46441_.m_188500_() - 0.5d) * 2.0d * scatter);
                CraftedImpactProjectile bolt = new CraftedImpactProjectile(level, caster);
                // configure reads its settings from values before the model, position and launch
                // are set.
                bolt.configure(values);
                bolt.setModelId(values.getString("mainVisualModel", ""));
                bolt.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
                // The shot is aimed along (0, -1, 0) at dropSpeed, with zero inaccuracy.
                bolt.m_6686_(0.0d, -1.0d, 0.0d, dropSpeed, 0.0f);
                // The projectile is added to the level only after its model, position and launch
                // are set.
                level.m_7967_(bolt);
            }, index * stagger);
        }
    }
}
