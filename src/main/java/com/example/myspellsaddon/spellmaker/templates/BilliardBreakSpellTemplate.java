/*
 * Strikes the enemy nearest the caster on the look line with a cue-ball prop, then turns that
 * enemy into a rolling ball that knocks others into motion. cast flies the prop and, on impact,
 * seeds the ball list and an immune set with the first enemy. tick then reschedules itself every
 * tick with the same list and set. Each pass moves every ball, spawns new balls on contact, and
 * applies friction. It drops dead, slow or old balls and stops once none remain.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Billiard Break - template-library entry (trick shot). A cue ball flies from
 * the caster to the nearest enemy on the look line and hits it for the initial
 * break, and then CHAINS: every enemy a rolling ball collides with starts
 * rolling itself, carrying momentum to the next. Enemy-only, each enemy is
 * set rolling at most once, and roll speed bleeds off with friction so the
 * break always ends.
 */
public class BilliardBreakSpellTemplate implements SpellMakerTemplate {

    /** One rolling ball: the entity, how it's currently moving, its age. */
    private static final class Ball {
        /**
         * The enemy being moved; it stays the same for the ball's whole life.
         */
        final LivingEntity e;
        /**
         * Horizontal velocity applied each tick. It shrinks with friction and with every collision
         * this ball causes.
         */
        Vec3 vel;
        /**
         * Starts at 0 and is incremented at the top of each tick. A ball past 60 ticks is retired
         * even if it is still fast.
         */
        int age;
        Ball(LivingEntity e, Vec3 vel) { this.e = e; this.vel = vel; }
    }

    @Override public String id() { return "billiard_break"; }
    @Override public String displayName() { return "Billiard Break"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Cue Ball Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 28f, "Range"),
                ParamDef.floatParam("breakSpeed", 1.2f, "Speed Given to the First Enemy"),
                ParamDef.floatParam("transfer", 0.8f, "Momentum Passed On per Collision (0-1)"),
                ParamDef.floatParam("friction", 0.93f, "Slowdown per Tick (0-1)"),
                ParamDef.floatParam("hitDamage", 8f, "Cue Hit Damage"),
                ParamDef.floatParam("collisionDamage", 5f, "Collision Damage"),
                ParamDef.intParam("maxBalls", 12, "Max Enemies in Motion")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /**
     * If the look line finds no enemy, the cue still flies to the aim point but the impact
     * callback does nothing.
     */
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 eye = caster.m_146892_();
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 28f));
        // The cue ball line fires along the look ray and locks onto the nearest enemy on it.
        LivingEntity first = SpellFx.line(level, caster, eye, aim, 0.6).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // The cue aims at half of the target's m_20206_ value above its position, or at the raw
        // aim point when there is no target.
        Vec3 to = first != null ? first.m_20182_().m_82520_(0, first.m_20206_() * 0.5, 0) : aim;
        SpellVisualProp cue = SpellVisualProp.spawn(level, from, v, "mainVisual", "minecraft:snowball", 40);
        SpellMakerUtil.playSoundId(level, from, "minecraft:entity.arrow.shoot", 1f, 1.6f);
        // The step count is half the distance in blocks, with a minimum of 2, so a 15-block shot
        // takes 7 steps.
        SpellFx.travel(level, cue, from, to, Math.max(2, (int) (from.m_82554_(to) / 2)),
                null,
                impact -> {
                    if (first == null || !first.m_6084_()) return;
                    SpellMakerUtil.playSoundId(level, impact, "minecraft:block.bone_block.hit", 1.4f, 1.8f);
                    SpellMakerUtil.applyDamage(level, caster, caster, first, v.getFloat("hitDamage", 8f),
                            v.getString("school", "irons_spellbooks:evocation"), v);
                    // y is zeroed so the break pushes the enemy along the ground in the cue's
                    // horizontal heading.
                    Vec3 dir = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_).m_82541_();
                    List<Ball> balls = new ArrayList<>();
                    balls.add(new Ball(first, dir.m_82490_(v.getFloat("breakSpeed", 1.2f))));
                    // first is placed in the immune set immediately so no later collision can set
                    // it rolling a second time.
                    tick(level, caster, v, balls, new HashSet<>(List.of(first)));
                });
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, List<Ball> balls, Set<LivingEntity> immune) {
        // Friction is clamped to 0.5–0.99. At 0.93 with no collisions, a 1.2 ball drops below the
        // 0.08 stop speed after about 38 ticks (1.2*0.93^38 ≈ 0.076). At 0.99 it is still about
        // 0.66 at tick 60, so the age cap is what ends it.
        float friction = Math.max(0.5f, Math.min(0.99f, v.getFloat("friction", 0.93f)));
        float transfer = v.getFloat("transfer", 0.8f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        // New balls go into a separate list because adding to balls while iterating over it would
        // throw a ConcurrentModificationException.
        List<Ball> spawned = new ArrayList<>();
        for (Ball b : balls) {
            LivingEntity e = b.e;
            b.age++;
            if (!e.m_6084_() || b.vel.m_82553_() < 0.08 || b.age > 60) continue;
            // Roll the ball along the ground.
            e.m_20334_(b.vel.f_82479_, Math.min(e.m_20184_().f_82480_, 0.1), b.vel.f_82481_);
            e.f_19864_ = true;
            SpellParticles.send(level, ParticleTypes.f_123797_, e.m_20185_(), e.m_20186_() + 0.3, e.m_20189_(), 1, 0.1, 0.1, 0.1, 0);
            // Chain: any enemy not yet in motion that this ball touches starts rolling itself.
            for (LivingEntity n : DrawnSpellUtil.enemiesNear(level, caster, e.m_20182_(), e.m_20205_() * 0.5 + 0.9)) {
                // The cap counts the immune set, which already includes first. The default of 12
                // therefore allows at most 11 further enemies, and a maxBalls of 1 allows no chain
                // at all.
                if (n == e || immune.contains(n) || immune.size() >= Math.max(1, v.getInt("maxBalls", 12))) continue;
                Vec3 away = new Vec3(n.m_20185_() - e.m_20185_(), 0, n.m_20189_() - e.m_20189_());
                // If the two enemies overlap exactly, the struck one inherits the striking ball's
                // own heading.
                Vec3 dir = away.m_82556_() < 1.0E-4 ? b.vel.m_82541_() : away.m_82541_();
                // With the defaults, a 1.2 ball passes on 1.2*0.8 = 0.96.
                double speed = b.vel.m_82553_() * transfer;
                immune.add(n);
                spawned.add(new Ball(n, dir.m_82490_(speed)));
                // The default transfer of 0.8 scales the striker by 0.52 (1.2 becomes 0.624).
                // Several hits in one tick compound this loss, and each later hit receives less
                // speed.
                b.vel = b.vel.m_82490_(1.0 - transfer * 0.6); // the colliding ball loses part of its momentum
                float dmg = v.getFloat("collisionDamage", 5f);
                n.f_19802_ = 0;
                // Invulnerability ticks are cleared on both enemies so both damage calls land in
                // the same tick.
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, n, dmg, school, v);
                // The striking ball takes half the collision damage, which is 2.5 by default.
                SpellMakerUtil.applyDamage(level, caster, caster, e, dmg * 0.5f, school, v);
                SpellMakerUtil.playSoundId(level, n.m_20182_(), "minecraft:block.bone_block.hit", 1.2f, 1.5f);
            }
            // Friction is applied after any collisions this tick.
            b.vel = b.vel.m_82490_(friction);
        }
        // New balls join after the loop and start moving on the next tick.
        balls.addAll(spawned);
        balls.removeIf(b -> !b.e.m_6084_() || b.vel.m_82553_() < 0.08 || b.age > 60);
        // The same list and immune set carry over, and the chain ends only when every ball has
        // been removed.
        if (!balls.isEmpty())
            DelayedTaskScheduler.schedule(() -> tick(level, caster, v, balls, immune), 1);
    }
}
