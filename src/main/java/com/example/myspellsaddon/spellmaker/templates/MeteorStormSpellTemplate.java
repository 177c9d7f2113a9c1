/*
 * Casts strikeCount meteors scattered around one aimed point. cast runs the same capped block ray
 * as the single meteor, then for each strike picks a random point within scatterRadius of the
 * center. It spawns a falling visual above that point and schedules that strike's own damage task.
 * Delays are spread evenly over stormDurationTicks with random jitter, so strikes land one after
 * another rather than all together. Each scheduled task reads only the point and settings captured
 * for its strike, and none of them refers to the spawned projectiles.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedStrikeCarrierProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Multiple scattered meteor strikes over an area, staggered across the storm duration. */
public class MeteorStormSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "meteor_storm"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Meteor Storm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Visual"),
                ParamDef.floatParam("fallHeight", 15f, "Fall Height"),
                ParamDef.particleParam("particle", "minecraft:flame", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 25f, "Max Target Range"),
                ParamDef.floatParam("scatterRadius", 8f, "Scatter Radius"),
                ParamDef.intParam("strikeCount", 8, "Strike Count"),
                ParamDef.floatParam("strikeDamage", 15f, "Damage Per Strike"),
                ParamDef.floatParam("strikeRadius", 2.5f, "Radius Per Strike"),
                ParamDef.intParam("stormDurationTicks", 60, "Storm Duration (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 25f);
        float scatterRadius = v.getFloat("scatterRadius", 8f);
        // strikeCount and stormDurationTicks are clamped to at least 1, which also keeps the delay
        // division below from dividing by zero.
        int strikeCount = Math.max(1, v.getInt("strikeCount", 8));
        float strikeDamage = v.getFloat("strikeDamage", 15f);
        float strikeRadius = v.getFloat("strikeRadius", 2.5f);
        int stormDurationTicks = Math.max(1, v.getInt("stormDurationTicks", 60));
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle =
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));
        float fallHeight = v.getFloat("fallHeight", 15f);
        Item meteorVisual = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:magma_cream"));

        // Center the storm on the caster's aim point, capped to maxRange, falling back
        // to max range if the look ray doesn't hit a block.
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 aimTarget = from.m_82549_(caster.m_20154_().m_82490_(maxRange));
        HitResult aim = level.m_45547_(new ClipContext(from, aimTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 stormCenter = aim.m_6662_() == HitResult.Type.MISS ? aimTarget : aim.m_82450_();

        for (int i = 0; i < strikeCount; i++) {
            // Multiplying before the integer division keeps the spacing even: 8 strikes over 60
            // ticks give strike 3 a base of 180/8 = 22 rather than 3*(60/8) = 21. The outer max
            // keeps every delay at one tick or more.
            int delay = Math.max(1, i * stormDurationTicks / strikeCount
                    + level.f_46441_.m_188503_(10));

            // Angle and distance are drawn independently from the level's random source, so
            // strikes may overlap and each cast scatters differently.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = level.f_46441_.m_188500_() * scatterRadius;
            double sx = stormCenter.f_82479_ + Math.cos(angle) * dist;
            double sz = stormCenter.f_82481_ + Math.sin(angle) * dist;
            // Every strike reuses the storm center's height and no per-strike ground check is
            // made, so on uneven terrain the damage box sits at the center's level rather than the
            // local surface.
            double sy = stormCenter.f_82480_;

            // Each strike gets its own visual projectile, spawned at cast time above its point, so
            // all falling visuals appear at once while their damage is staggered.
            CraftedStrikeCarrierProjectile meteor =
                    new CraftedStrikeCarrierProjectile(level, caster);
            SpellMakerUtil.applyVisual(meteor, meteorVisual, v.getFloat("mainVisualScale", 1.0f));
            meteor.setModelId(v.getString("mainVisualModel", ""));
            meteor.m_6034_(sx, sy + fallHeight, sz);
            level.m_7967_(meteor);

            // Each lambda captures this iteration's sx, sy and sz, so every task strikes its own
            // point after its own delay.
            DelayedTaskScheduler.schedule(() -> {
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, sx, sy + 0.5, sz, v, particle);
                }
                // This is a cube of half-width strikeRadius (2.5 gives a 5-block cube), and
                // overlapping strikes can each damage the same target.
                AABB box = new AABB(
                        sx - strikeRadius, sy - strikeRadius, sz - strikeRadius,
                        sx + strikeRadius, sy + strikeRadius, sz + strikeRadius);
                // The caster is never hit, and other entities are checked only at the moment this
                // strike fires.
                for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                        e -> e != caster && e.m_6084_())) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, strikeDamage, school, v);
                }
            }, delay);
        }
    }
}
