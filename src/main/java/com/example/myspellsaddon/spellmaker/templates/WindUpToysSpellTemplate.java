/*
 * Spawns a fan of visual props in front of the caster that walk along the ground toward enemies
 * and explode when they arrive or when the fuse step is reached. cast sorts nearby enemies by
 * distance, assigns them to toys round-robin and starts tick at step 0. tick moves each unfinished
 * Toy, retargets it when needed, and reschedules itself one tick later until every toy is done.
 * boom is the only place a toy finishes: it marks it done, discards its prop, and fires the
 * explosion and the particle burst.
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
import net.minecraft.world.phys.Vec3;

/**
 * Wind-up Toys. Conjures a flock of toys that waddle toward nearby
 * enemies, then hits everything in a small blast when {@code fuseTicks}
 * runs down OR a toy actually reaches its target (whichever comes first).
 *
 * <p>At cast time the toys are spread over the nearby enemies, nearest
 * first; a toy picks the nearest enemy again only when its target is
 * missing or dead, and without any target it walks along the caster's
 * facing. Movement is a flat per-tick step toward the target, snapped
 * to the ground.
 */
public class WindUpToysSpellTemplate implements SpellMakerTemplate {

    /** Per-toy mutable state that the scheduler steps each tick. */
    private static final class Toy {
        /**
         * Ground-snapped position; the prop is drawn slightly above it while hopping.
         */
        Vec3 pos;
        final SpellVisualProp prop;
        /**
         * May be null, in which case the toy walks along the cast-time forward direction.
         */
        LivingEntity target;
        /**
         * Set only by boom; done toys are skipped and no longer count as live.
         */
        boolean done;

        Toy(Vec3 pos, SpellVisualProp prop, LivingEntity target) {
            this.pos = pos;
            this.prop = prop;
            this.target = target;
        }
    }

    @Override
    public String id() {
        return "wind_up_toys";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Wind-up Toys";
    }

    @Override
    public List<ParamDef> params() {
        // Spell-specific parameters, then the shared damage-over-time, one particle slot and
        // spell-only groups.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Toy Visual"),
                ParamDef.particleParam("particle", "minecraft:smoke", "Tick Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("toys", 4, "Toys"),
                ParamDef.floatParam("speed", 0.2F, "Waddle Speed (blocks/tick)"),
                ParamDef.floatParam("seekRange", 20.0F, "Seek Range"),
                ParamDef.intParam("fuseTicks", 200, "Spring Runs Down After (ticks)"),
                ParamDef.floatParam("damage", 9.0F, "Explosion Damage"),
                ParamDef.floatParam("blastRadius", 2.5F, "Explosion Radius")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        // The toy count is clamped to 1..12 and the fuse to at least 20 ticks, so toys 0 gives 1
        // and toys 50 gives 12.
        int toyCount = Math.max(1, Math.min(12, p.getInt("toys", 4)));
        int fuseTicks = Math.max(20, p.getInt("fuseTicks", 200));
        List<LivingEntity> seenTargets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster,
                caster.m_20182_(), p.getFloat("seekRange", 20.0F)));
        // Sorted nearest first, so toy i gets the (i mod n)-th nearest enemy; with 4 toys and 3
        // enemies, the nearest enemy gets two toys.
        seenTargets.sort(Comparator.comparingDouble(a -> a.m_20280_(caster)));

        Vec3 forward = SpellFx.flatForward(caster);
        List<Toy> toys = new ArrayList<>();
        for (int i = 0; i < toyCount; i++) {
            // Angle offset centred on zero, 0.5 radians between neighbours; with 4 toys the angles
            // are -0.75, -0.25, 0.25 and 0.75.
            double lateral = (i - (toyCount - 1) / 2.0) * 0.5;
            // Fan the toys out by rotating the forward direction around the vertical axis.
            Vec3 side = new Vec3(forward.f_82479_ * Math.cos(lateral) - forward.f_82481_ * Math.sin(lateral), 0.0,
                    forward.f_82479_ * Math.sin(lateral) + forward.f_82481_ * Math.cos(lateral));
            // Each toy spawns 1.2 blocks out along its rotated direction, snapped to the ground.
            Vec3 spawnPos = SpellMakerUtil.groundSnap(level, caster,
                    caster.m_20182_().m_82549_(side.m_82490_(1.2)));
            LivingEntity target = seenTargets.isEmpty() ? null : seenTargets.get(i % seenTargets.size());
            toys.add(new Toy(spawnPos, SpellVisualProp.spawn(level, spawnPos, p, "mainVisual", "minecraft:tnt", fuseTicks + 5), target));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.note_block.cow_bell", 1.0F, 1.6F);

        // The flat forward direction is captured once and reused by target-less toys on every
        // step.
        tick(level, caster, p, toys, forward, 0, fuseTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<Toy> toys, Vec3 forward, int step, int fuseTicks) {
        // Counts toys unfinished at the start of the step, including any that explode during it.
        // One more step therefore runs after the last explosion, finds nothing live, and stops.
        boolean anyLive = false;
        // Speed is floored at 0.05 blocks per tick.
        double speed = Math.max(0.05, p.getFloat("speed", 0.2F));
        for (Toy toy : toys) {
            if (toy.done) {
                continue;
            }
            anyLive = true;

            // At the fuse step every remaining toy explodes where it stands, whether or not it
            // reached anything.
            if (step >= fuseTicks) {
                boom(level, caster, p, toy);
                continue;
            }

            // Retarget if there is no target or it died.
            if (toy.target == null || !toy.target.m_6084_()) {
                // Picks the nearest enemy within seekRange of the toy itself, not of the caster;
                // the target stays null when none is found.
                final Vec3 here = toy.pos;
                toy.target = DrawnSpellUtil.enemiesNear(level, caster, here, p.getFloat("seekRange", 20.0F)).stream()
                        .min(Comparator.comparingDouble(a -> a.m_20238_(here)))
                        .orElse(null);
            }

            // Without a target, the goal is one block ahead along the cast-time forward, so the
            // toy keeps walking that way.
            Vec3 goal = toy.target != null ? toy.target.m_20182_() : toy.pos.m_82549_(forward);
            // Arrival: within half the target's width plus a small margin.
            if (toy.target != null && toy.pos.m_82554_(goal) <= toy.target.m_20205_() * 0.5 + 0.9) {
                boom(level, caster, p, toy);
                continue;
            }

            // Only the horizontal gap drives movement; the height comes from the ground snap after
            // each step.
            Vec3 flatToGoal = new Vec3(goal.f_82479_ - toy.pos.f_82479_, 0, goal.f_82481_ - toy.pos.f_82481_);
            // Skips moving and redrawing when the toy stands directly over its goal.
            if (flatToGoal.m_82556_() > 0.0001) {
                Vec3 step2 = flatToGoal.m_82541_();
                toy.pos = SpellMakerUtil.groundSnap(level, caster, toy.pos.m_82549_(step2.m_82490_(speed)));
                // Waddle: a small sideways wobble of the facing plus a little hop.
                double wobble = Math.sin(step * 0.8) * 0.35;
                // The facing is the heading plus up to 0.35 times its left perpendicular, and the
                // hop lifts the prop by up to 0.15 blocks using the same phase.
                Vec3 lateral = step2.m_82549_(new Vec3(-step2.f_82481_, 0, step2.f_82479_).m_82490_(wobble));
                toy.prop.place(toy.pos.m_82520_(0, Math.abs(Math.sin(step * 0.8)) * 0.15, 0), lateral);
            }
            // On every tenth step, starting at step 0, each live toy puffs one particle and plays
            // a tick sound.
            if (step % 10 == 0) {
                SpellParticles.send(level, SpellFx.particle(p, "particle", "minecraft:smoke", ParticleTypes.f_123762_),
                        toy.pos.f_82479_, toy.pos.f_82480_ + 0.8, toy.pos.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
                SpellMakerUtil.playSoundId(level, toy.pos, "minecraft:block.note_block.hat", 0.6F, 1.8F);
            }
        }
        if (!anyLive) {
            return;
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, toys, forward, step + 1, fuseTicks), 1);
    }

    private void boom(ServerLevel level, LivingEntity caster, ParamValues p, Toy toy) {
        // Marked done first, so the rest of this step and all later steps skip the toy.
        toy.done = true;
        toy.prop.m_146870_();
        // The blast is centred slightly above the toy, with a radius of at least 1.
        SpellFx.explode(level, caster, p, toy.pos.m_82520_(0, 0.3, 0),
                Math.max(1.0F, p.getFloat("blastRadius", 2.5F)), p.getFloat("damage", 9.0F),
                p.getString("school", "irons_spellbooks:fire"), 0.5);
        SpellMakerUtil.sendParticleBurst(level, toy.pos.f_82479_, toy.pos.f_82480_ + 0.5, toy.pos.f_82481_, p,
                SpellFx.particle(p, "particle", "minecraft:smoke", ParticleTypes.f_123762_));
    }
}
