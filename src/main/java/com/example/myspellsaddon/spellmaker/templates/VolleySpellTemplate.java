/*
 * Casts a volley of falling projectiles at one landing point. It first offers the cast to the
 * bound-spell override, and only if that declines does it run its own logic. It ray-casts from the
 * cast origin along the caster's facing direction, taking the block hit, or the ray's far end on a
 * miss, as the landing point. It then schedules volleyCount projectiles through
 * DelayedTaskScheduler. Each is spread in time across stormDurationTicks, offset randomly within a
 * scatter disc, spawned arcHeight above the landing point and fired straight down.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Volley" — a rapid storm of falling arrows. On cast it computes a landing
 * point (where the looked-at block is, or a fallback range) and spawns {@code volleyCount}
 * falling projectiles at staggered times within {@code stormDurationTicks}, all converging
 * on that point with some horizontal scatter.
 */
public class VolleySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "volley"; }

    @Override public String displayName() { return "Volley"; }

    @Override
    public List<ParamDef> params() {
        // Built as a mutable ArrayList because List.of is immutable and the shared spell-only
        // params are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:arrow", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 20f, "Max Target Range"),
                ParamDef.floatParam("scatterRadius", 6f, "Scatter Radius"),
                ParamDef.intParam("volleyCount", 8, "Volley Count"),
                ParamDef.floatParam("damage", 8f, "Damage Per Arrow"),
                ParamDef.floatParam("radius", 1.5f, "Radius Per Arrow"),
                ParamDef.floatParam("arcHeight", 15f, "Fall Height"),
                ParamDef.intParam("stormDurationTicks", 40, "Volley Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A true result means the cast was fully handled elsewhere, so none of the volley logic
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 20f);
        float scatter = v.getFloat("scatterRadius", 6f);
        // Count and duration are clamped to at least 1 because the drop-delay formula divides by
        // count and spreads over duration.
        int count = Math.max(1, v.getInt("volleyCount", 8));
        float arcHeight = v.getFloat("arcHeight", 15f);
        int duration = Math.max(1, v.getInt("stormDurationTicks", 40));

        Vec3 ground = SpellMakerUtil.castOrigin(caster);
        // Ray end point: maxRange blocks along the caster's facing direction from the cast origin.
        Vec3 look = ground.m_82549_(caster.m_20154_().m_82490_(maxRange));
        HitResult hit = level.m_45547_(new ClipContext(ground, look,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the volley lands at the ray's far end, so it still has a target in open air.
        Vec3 landing = hit.m_6662_() == HitResult.Type.MISS ? look : hit.m_82450_();

        for (int i = 0; i < count; i++) {
            // Integer division spreads drops evenly, plus a small random jitter from the level's
            // random source. With duration 40 and count 8, drop i=3 gets a base of 3*40/8 = 15.
            // With count 3 the bases are 0, 13 and 26. The max(1, ...) stops the first drop from
            // being scheduled with a zero delay.
            int dropDelay = Math.max(1, (i * duration / count) + level.f_46441_.m_188503_(5));
            double offAngle = level.f_46441_.m_188500_() * Math.PI * 2;
            // Distance grows linearly with the random value, so impacts are denser near the
            // landing point than at the scatter edge.
            double offDist = level.f_46441_.m_188500_() * scatter;
            double tx = landing.f_82479_ + Math.cos(offAngle) * offDist;
            double tz = landing.f_82481_ + Math.sin(offAngle) * offDist;
            // The spawn height is measured from the landing point's Y, not from the ground under
            // each scattered column.
            double startY = landing.f_82480_ + arcHeight;

            // Positions are captured now, so scatter is fixed at cast time; the lambda only spawns
            // the projectile when its delay expires.
            DelayedTaskScheduler.schedule(() -> {
                CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
                proj.configure(v);
                proj.setModelId(v.getString("mainVisualModel", ""));
                proj.m_6034_(tx, startY, tz);
                // Fires along -Y only, so each projectile falls straight onto its scattered
                // column.
                proj.m_6686_(0, -1, 0, 1.2f, 0f);
                level.m_7967_(proj);
            }, dropDelay);
        }
    }
}
