/*
 * Launches the enemy nearest the caster's aim line sideways and then steers it one scheduled step
 * per tick. cast picks the target, damages it and starts the chain. Each tick call probes for
 * walls with solidAt, reflects and damages on a hit, writes the motion, and damages and shoves
 * nearby enemies. The bumped set and the bounce and tick counters pass through every scheduled
 * call, so all steps of one cast share them.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pinball Wizard — knocks the nearest enemy on the caster's aim line off
 * at an angle, turning it into a bumper that bounces off walls and into
 * other enemies, damaging it on each wall bounce and each enemy it hits.
 */
public class PinballWizardSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "pinball_wizard"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Pinball Wizard"; }

    /**
     * The keys read in cast and tick repeat these defaults in their own getter calls, so a default
     * changed here must also be changed there.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_block", "Bumper Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("speed", 1.1f, "Launch Speed"),
                ParamDef.intParam("maxBounces", 4, "Max Wall Bounces"),
                ParamDef.floatParam("hitDamage", 5f, "Launch Damage"),
                ParamDef.floatParam("bounceDamage", 5f, "Damage per Wall Bounce"),
                ParamDef.floatParam("bumpDamage", 4f, "Damage to Enemies It Hits")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Candidates come from SpellFx.line between m_146892_ and the look point at the configured
        // range, with width 0.8. The one with the smallest m_20280_ against the caster wins. An
        // empty list gives null, and the cast then does nothing.
        LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(),
                        DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 20f)), 0.8)
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        if (target == null) return;
        Vec3 forward = SpellFx.flatForward(caster);
        // Launch 25 degrees to a random side of the caster's flat forward direction.
        double angle = Math.toRadians(level.f_46441_.m_188499_() ? 25.0 : -25.0);
        // Rotates the flat forward vector in the x-z plane with y fixed at 0. For example, forward
        // (0, 0, 1) turned by +25 degrees gives about (-0.42, 0, 0.91).
        Vec3 direction = new Vec3(forward.f_82479_ * Math.cos(angle) - forward.f_82481_ * Math.sin(angle), 0.0,
                forward.f_82479_ * Math.sin(angle) + forward.f_82481_ * Math.cos(angle));

        // The visual sits half of m_20206_ above m_20182_, which is the same center point tick
        // uses for its wall probes.
        SpellVisualProp.spawn(level, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0),
                params, "mainVisual", "minecraft:slime_block", 8);
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("hitDamage", 5f),
                params.getString("school", "irons_spellbooks:evocation"), params);
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.slime_block.hit", 1.4f, 1.2f);

        // Speed is applied once here, so every later step moves by this vector. With speed 1.1,
        // the example above becomes about (-0.46, 0, 1.0).
        tick(level, caster, params, target, direction.m_82490_(params.getFloat("speed", 1.1f)), new HashSet<>(), 0, 0);
    }

    /**
     * Turns the point into a BlockPos and returns the negation of m_83281_ on that block's
     * m_60812_ result. tick treats true as a wall.
     */
    private static boolean solidAt(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity bumper, Vec3 direction,
                      Set<LivingEntity> bumped, int bounces, int ticks) {
        // Ends the chain when the bumper fails m_6084_, after the step with ticks 80 (81 steps in
        // all), or once bounces exceeds maxBounces, which is floored at 0. The check runs before
        // the step, so a step that starts with bounces equal to the cap can still bounce once
        // more.
        if (!bumper.m_6084_() || ticks > 80 || bounces > Math.max(0, params.getInt("maxBounces", 4))) return;
        String school = params.getString("school", "irons_spellbooks:evocation");

        // Wall detection — check a point just ahead on each axis separately
        // and flip the matching velocity component if it is solid.
        Vec3 center = bumper.m_20182_().m_82520_(0, bumper.m_20206_() * 0.5, 0);
        // Each probe sits this reach from the center plus one step of velocity. With m_20205_ 0.6
        // and x velocity 0.9, the x probe lands 1.5 blocks ahead.
        double reach = bumper.m_20205_() * 0.5 + 0.3;
        boolean hitX = solidAt(level, center.m_82520_(Math.signum(direction.f_82479_) * reach + direction.f_82479_, 0, 0));
        boolean hitZ = solidAt(level, center.m_82520_(0, 0, Math.signum(direction.f_82481_) * reach + direction.f_82481_));
        if (hitX || hitZ) {
            // A wall on x alone turns (0.9, 0, -0.4) into (-0.9, 0, -0.4). A corner that sets both
            // flags gives (-0.9, 0, 0.4).
            Vec3 reflected = new Vec3(hitX ? -direction.f_82479_ : direction.f_82479_, 0,
                    hitZ ? -direction.f_82481_ : direction.f_82481_);
            direction = reflected;
            // The count rises before the sound, so the pitch is 1.15 on the first bounce and 1.6
            // on the fourth.
            bounces++;
            bumper.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, bumper, params.getFloat("bounceDamage", 5f), school, params);
            SpellParticles.send(level, ParticleTypes.f_123753_, center.f_82479_, center.f_82480_, center.f_82481_, 12, 0.3, 0.3, 0.3, 0.1);
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.slime_block.fall", 1.4f, 1.0f + bounces * 0.15f);
        }

        // The vertical value is the current m_20184_ y capped at 0.1. Downward motion passes
        // through unchanged, but upward motion never exceeds 0.1.
        bumper.m_20334_(direction.f_82479_, Math.min(bumper.m_20184_().f_82480_, 0.1), direction.f_82481_);
        bumper.f_19864_ = true;

        // Enemies near the bumper are damaged once each and shoved away from it.
        for (LivingEntity other : DrawnSpellUtil.enemiesNear(level, caster, center, reach + 0.8)) {
            // bumped lives for the whole cast, so each enemy is bumped at most once, and the
            // bumper itself never is.
            if (other == bumper || !bumped.add(other)) continue;
            other.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, other, params.getFloat("bumpDamage", 4f), school, params);
            Vec3 shove = new Vec3(other.m_20185_() - bumper.m_20185_(), 0, other.m_20189_() - bumper.m_20189_());
            // Offsets with m_82556_ above 1.0E-4 go through m_82541_ and m_82490_(0.9). Smaller
            // ones fall back to the bumper's step vector, which carries the launch speed.
            shove = shove.m_82556_() > 1.0E-4 ? shove.m_82541_().m_82490_(0.9) : direction;
            other.m_20334_(shove.f_82479_, 0.35, shove.f_82481_);
            other.f_19864_ = true;
        }

        // direction and bounces may be reassigned above, so these copies give the lambda the
        // effectively final values Java requires.
        Vec3 nextDirection = direction;
        int nextBounces = bounces;
        // Each call schedules the next with a delay of 1, and only the guard at the top ends the
        // chain.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, bumper, nextDirection, bumped, nextBounces, ticks + 1), 1);
    }
}
