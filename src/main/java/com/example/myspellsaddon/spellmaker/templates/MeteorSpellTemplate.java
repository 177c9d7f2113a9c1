/*
 * Casts one meteor at the point the caster is aiming at. It marks that point with warning
 * particles and spawns a CraftedStrikeCarrierProjectile fallHeight blocks above it, then schedules
 * the impact on DelayedTaskScheduler for windupTicks later. The scheduled impact never reads the
 * spawned projectile, so damage lands at the aimed point on time wherever the visual ends up. The
 * fallbacks read in cast match the defaults declared in params.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedStrikeCarrierProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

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

/** Single meteor crashing from the sky after a warning-marked windup, damaging everything in its radius. */
public class MeteorSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "meteor"; }
    @Override public String displayName() { return "Meteor"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_cream", "Visual"),
                ParamDef.floatParam("fallHeight", 15f, "Fall Height"),
                ParamDef.particleParam("warnParticle", "minecraft:smoke", "Warning Particle"),
                ParamDef.particleParam("particle", "minecraft:flame", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 20f, "Max Target Range"),
                ParamDef.floatParam("damage", 25f, "Damage"),
                ParamDef.floatParam("radius", 4f, "Radius"),
                ParamDef.intParam("windupTicks", 30, "Windup (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared particle-slot and spell-only settings are appended after the template's own
        // entries, so the template's entries keep their listed order.
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, nothing below runs: there is no aim, no
        // projectile and no scheduled damage.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 20f);
        // Clamped so a zero or negative windup still waits one tick; for example, windupTicks 0
        // becomes 1.
        int windupTicks = Math.max(1, v.getInt("windupTicks", 30));
        float damage = v.getFloat("damage", 25f);
        float radius = v.getFloat("radius", 4f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions warnParticle =
                SpellMakerUtil.resolveParticle(v.getResourceLocation("warnParticle", "minecraft:smoke"));
        ParticleOptions impactParticle =
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));

        // Land on wherever the caster is looking (capped to maxRange); fall back to max
        // range if the look ray doesn't hit a block.
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 aimTarget = from.m_82549_(caster.m_20154_().m_82490_(maxRange));
        // Fluid.NONE lets the ray pass through water and lava, and COLLIDER stops it on block
        // collision shapes; the caster is passed as the context entity.
        HitResult aim = level.m_45547_(new ClipContext(from, aimTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 groundPos = aim.m_6662_() == HitResult.Type.MISS ? aimTarget : aim.m_82450_();

        if (warnParticle != null) {
            // The particles are raised 0.1 above the target point, and their spread is half the
            // damage radius, so the marked area grows with radius (2 for the default of 4).
            SpellParticles.send(level, warnParticle, groundPos.f_82479_, groundPos.f_82480_ + 0.1,
                    groundPos.f_82481_, 30, radius * 0.5, 0.1, radius * 0.5, 0.01);
        }

        float fallHeight = v.getFloat("fallHeight", 15f);
        Item meteorVisual = SpellMakerUtil.resolveItem(
                v.getResourceLocation("mainVisual", "minecraft:magma_cream"));

        CraftedStrikeCarrierProjectile meteor = new CraftedStrikeCarrierProjectile(level, caster);
        SpellMakerUtil.applyVisual(meteor, meteorVisual, v.getFloat("mainVisualScale", 1.0f));
        meteor.setModelId(v.getString("mainVisualModel", ""));
        meteor.m_6034_(groundPos.f_82479_, groundPos.f_82480_ + fallHeight, groundPos.f_82481_);
        level.m_7967_(meteor);

        // Runs once after windupTicks and reuses groundPos, radius, damage and school captured
        // here, so a pending impact keeps this cast's aim even if the caster turns away.
        DelayedTaskScheduler.schedule(() -> {
            if (impactParticle != null) {
                SpellMakerUtil.sendParticleBurst(level, groundPos.f_82479_, groundPos.f_82480_ + 0.5,
                        groundPos.f_82481_, v, impactParticle);
            }
            // The hit area is an axis-aligned cube, not a sphere: radius 4 gives an 8-block cube
            // around groundPos, so a target in a corner about 6.9 blocks away is still hit.
            AABB box = new AABB(
                    groundPos.f_82479_ - radius, groundPos.f_82480_ - radius, groundPos.f_82481_ - radius,
                    groundPos.f_82479_ + radius, groundPos.f_82480_ + radius, groundPos.f_82481_ + radius);
            // Excludes the caster and keeps only entities whose m_6084_ check passes when the
            // impact fires, so targets that walked into the box during the windup are included.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                    e -> e != caster && e.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }
        }, windupTicks);
    }
}
