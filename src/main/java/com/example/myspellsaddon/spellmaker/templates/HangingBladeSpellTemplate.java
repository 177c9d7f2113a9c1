/*
 * Picks the enemy closest to an aim point and spawns a blade prop above it. It then reschedules
 * follow every tick through DelayedTaskScheduler, which keeps the blade over the target with a
 * small sway. The still counter, the last position and the tick count pass from call to call as
 * arguments, so the template itself holds no state. Once the target has stood still long enough or
 * the tick limit is reached, drop hands over to fall. fall homes the blade onto the target at
 * rising speed and deals damage on contact, multiplied when the target's health is at or below the
 * execute threshold.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Hanging Blade" — a blade wavers above the enemy (lowered under ceilings), then plummets
 * once they stand still or when the timer runs out; deals multiplied damage to targets
 * below an execute-HP threshold.
 */
public class HangingBladeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "hanging_blade"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Hanging Blade"; }

    /**
     * cast, follow, hangPoint and fall read the ten named parameters by key; the shared DoT,
     * particle-slot and spell-only groups are appended after them.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_sword", "Blade Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Drop Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 32f, "Target Range"),
                ParamDef.floatParam("hangHeight", 5f, "Hang Height Above Target"),
                ParamDef.intParam("stillTicks", 20, "Drops After Standing Still (ticks)"),
                ParamDef.intParam("maxTicks", 120, "Drops Anyway After (ticks)"),
                ParamDef.floatParam("damage", 14f, "Drop Damage"),
                ParamDef.floatParam("executePercent", 30f, "Execute Below (% health)"),
                ParamDef.floatParam("executeMultiplier", 3f, "Execute Damage Multiplier")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override reports true, it replaces this template's behaviour
        // completely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 32f));
        // Of the enemies within 6 blocks of the aim point, the one with the smallest squared
        // distance to that point is chosen; an empty list gives null and the cast ends.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;

        Vec3 hang = hangPoint(level, target, v);
        // The 400-tick prop lifetime outlasts the default 120-tick hang plus at most 31 fall
        // steps.
        SpellVisualProp blade = SpellVisualProp.spawn(level, hang, v, "mainVisual", "minecraft:iron_sword", 400);
        blade.place(hang, new Vec3(0, -1, 0));
        SpellMakerUtil.playSoundId(level, hang, "minecraft:block.chain.place", 1.2f, 0.6f);

        // The chain starts at still count 0 and tick 0, with the target's current position as the
        // movement reference.
        follow(level, caster, v, blade, target, target.m_20182_(), 0, 0);
    }

    private void follow(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp blade,
                        LivingEntity target, Vec3 lastPos, int still, int tick) {
        // If the target or the blade is gone, the blade is removed and no drop happens.
        if (!target.m_6084_() || !blade.m_6084_()) {
            blade.m_146870_();
            return;
        }
        // Moving more than 0.06 blocks since the previous tick resets the still counter to 0;
        // otherwise the counter grows by one.
        boolean moved = target.m_20182_().m_82554_(lastPos) > 0.06;
        int stillNow = moved ? 0 : still + 1;
        // The sway uses different frequencies on x and z, so the blade traces a small looping path
        // up to 0.25 blocks from the hang point.
        Vec3 hang = hangPoint(level, target, v).m_82520_(Math.sin(tick * 0.25) * 0.25, 0, Math.cos(tick * 0.2) * 0.2);
        blade.place(hang, new Vec3(0, -1, 0));
        if (tick % 4 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123797_, hang.f_82479_, hang.f_82480_ + 0.8, hang.f_82481_,
                    1, 0, 0.3, 0, 0.0);
        }
        // Because of Math.max(1, …), a stillTicks of 0 or below still needs one still tick. With
        // the defaults, a target that stops moving is hit on its 20th still tick, and one that
        // never stops is hit at tick 120.
        if (stillNow >= Math.max(1, v.getInt("stillTicks", 20)) || tick >= v.getInt("maxTicks", 120)) {
            drop(level, caster, v, blade, target, hang);
            return;
        }
        Vec3 pos = target.m_20182_();
        // The position captured here becomes lastPos for the next tick's movement check.
        DelayedTaskScheduler.schedule(() -> follow(level, caster, v, blade, target, pos, stillNow, tick + 1), 1);
    }

    /** Hang point above the target, shortened against ceilings. */
    private static Vec3 hangPoint(ServerLevel level, LivingEntity target, ParamValues v) {
        Vec3 base = target.m_20182_().m_82520_(0, target.m_20206_(), 0);
        // The hang height never goes below 1.5 blocks above the top of the target's bounding box.
        double height = Math.max(1.5f, v.getFloat("hangHeight", 5f));
        // The ray reaches one block past the hang height, so a ceiling just above the blade also
        // counts. Fluids and the target itself are ignored.
        BlockHitResult hit = level.m_45547_(new ClipContext(base, base.m_82520_(0, height + 1.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
        // Under a ceiling, the blade sits one block below the hit point but at least 1.2 blocks
        // above the head. For example, with the head at y=70 and a hit at y=74, the offset is
        // 74−70−1 = 3 instead of 5.
        double safe = hit.m_6662_() == HitResult.Type.MISS ? height
                : Math.max(1.2, hit.m_82450_().f_82480_ - base.f_82480_ - 1.0);
        return base.m_82520_(0, safe, 0);
    }

    private void drop(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp blade,
                      LivingEntity target, Vec3 hang) {
        SpellMakerUtil.playSoundId(level, hang, "minecraft:item.trident.throw", 1.2f, 0.6f);
        // The fall starts at 0.5 blocks per step with the step counter at 0.
        fall(level, caster, v, blade, target, hang, 0.5, 0);
    }

    private void fall(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp blade,
                      LivingEntity target, Vec3 pos, double speed, int falling) {
        // A blade removed elsewhere, for example when its lifetime expires, ends the fall without
        // damage.
        if (!blade.m_6084_()) return;
        // The aim point is recomputed each step at 80% of the target's height, so the blade homes
        // onto a moving target.
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.8, 0);
        Vec3 toward = aim.m_82546_(pos);
        // After more than 30 steps, or if the target has died, the blade is removed without
        // dealing damage.
        if (!target.m_6084_() || falling > 30) {
            blade.m_146870_();
            return;
        }
        // A hit counts once the remaining distance is within this step's speed plus a 0.6 margin,
        // so the blade cannot step past the target.
        if (toward.m_82553_() <= speed + 0.6) {
            blade.m_146870_();
            float dmg = v.getFloat("damage", 14f);
            // With the defaults, a target with 20 max health takes the execute hit at 6 health or
            // less, for 14 × 3 = 42 damage.
            if (target.m_21223_() <= target.m_21233_() * v.getFloat("executePercent", 30f) / 100f) {
                dmg *= v.getFloat("executeMultiplier", 3f);
            }
            // Clearing the hurt-immunity ticks lets this hit land even right after other damage.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, dmg,
                    v.getString("school", "irons_spellbooks:blood"), v);
            SpellMakerUtil.sendParticleBurst(level, aim.f_82479_, aim.f_82480_, aim.f_82481_, v,
                    SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_));
            SpellMakerUtil.playSoundId(level, aim, "minecraft:entity.player.attack.crit", 1.5f, 0.6f);
            return;
        }
        Vec3 next = pos.m_82549_(toward.m_82541_().m_82490_(speed));
        blade.place(next, new Vec3(0, -1, 0));
        // Speed goes 0.5, 0.8, 1.1, … and is capped at 2.5, which it reaches on the eighth step.
        double nextSpeed = Math.min(2.5, speed + 0.3);
        DelayedTaskScheduler.schedule(() -> fall(level, caster, v, blade, target, next, nextSpeed, falling + 1), 1);
    }
}
