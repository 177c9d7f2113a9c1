/*
 * Fires a burst of configured impact projectiles outward from a point above the caster, either in
 * an even flat ring or spread over a sphere. After the entity-or-spell override gets its chance to
 * take over the cast, the shot count and power are clamped and each shot's direction is computed
 * from its index. Each projectile is configured from the same params and placed slightly out from
 * the core along its direction before being launched and added to the level.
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

/** Nova Burst — instantly fires projectiles outward from the caster in a flat ring or a full sphere. */
public class NovaBurstSpellTemplate implements SpellMakerTemplate {
    /**
     * This caps the shot count, and the same value is shown in the count param's label.
     */
    private static final int MAX_COUNT = 48;

    @Override
    public String id() {
        return "nova_burst";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public String displayName() {
        return "Nova Burst";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5.0F, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.8F, "Explosion Radius"),
                ParamDef.intParam("count", 16, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.boolParam("sphere", false, "Full Sphere Instead of a Flat Ring"),
                ParamDef.floatParam("power", 1.2F, "Launch Power"),
                ParamDef.floatParam("heightOffset", 1.0F, "Burst Height Above Caster Feet"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.entityAndSpellParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override handles the cast, no projectiles are created.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params, params.getFloat("damage", 5.0F),
                params.getFloat("radius", 1.8F), params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) return;

        // The count is clamped to 2..48; a minimum of 2 keeps count - 1.0 above zero in the sphere
        // formula, which would otherwise divide by zero for a single shot.
        int count = Math.min(MAX_COUNT, Math.max(2, params.getInt("count", 16)));
        boolean sphere = params.getBoolean("sphere", false);
        // Power is at least 0.1, so a zero or negative setting still sends the shards moving.
        float power = Math.max(0.1F, params.getFloat("power", 1.2F));
        Vec3 core = caster.m_20182_().m_82520_(0, params.getFloat("heightOffset", 1.0F), 0);

        for (int i = 0; i < count; i++) {
            Vec3 dir;
            if (sphere) {
                // Fibonacci sphere — even spacing without clumping at the poles
                double y = 1.0 - 2.0 * i / (count - 1.0);
                // This is the ring radius at height y, and the max with 0 stops rounding from
                // producing a square root of a negative number.
                double ring = Math.sqrt(Math.max(0, 1.0 - y * y));
                // π(3−√5) is the golden angle, about 2.4 radians, and turning by it each step
                // keeps neighbouring shots from lining up.
                double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
                dir = new Vec3(Math.cos(theta) * ring, y, Math.sin(theta) * ring).m_82541_();
            } else {
                // Ring shots are evenly spaced; with 16 shots they are 22.5 degrees apart, and all
                // of them are level.
                double angle = i * Math.PI * 2.0 / count;
                dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            }
            CraftedImpactProjectile shard = new CraftedImpactProjectile(level, caster);
            shard.configure(params);
            // An empty model id is used when mainVisualModel is not set.
            shard.setModelId(params.getString("mainVisualModel", ""));
            // Each shard starts 0.6 out from the core along its own direction, so the shards do
            // not spawn on top of one another.
            shard.m_6034_(core.f_82479_ + dir.f_82479_ * 0.6, core.f_82480_ + dir.f_82480_ * 0.6, core.f_82481_ + dir.f_82481_ * 0.6);
            // dir and power are passed to m_6686_ with 0.0F as the last argument, so every shard
            // keeps its computed heading.
            shard.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0.0F);
            level.m_7967_(shard);
        }
    }
}
