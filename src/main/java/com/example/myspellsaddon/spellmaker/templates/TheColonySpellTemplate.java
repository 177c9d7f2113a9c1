/*
 * Fires a block-shaped grenade that turns into a chasing bug where it lands, unless it strikes an
 * entity directly. cast builds a CraftedBlockBoltProjectile and links two of its callbacks through
 * a one-element flag: the direct-hit callback sets the flag and the impact callback reads it.
 * spawnColonyBug builds a baby zombie body with a block display above it and starts chaseTick.
 * chaseTick runs once per tick through the scheduler, keeps the rider over the bug, refreshes
 * pathing toward the bug's target, and calls detonateBug when the target is in range, on timeout,
 * or when the caster dies. detonateBug deals area damage and removes both entities.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A grenade that, when it lands without hitting an entity directly, turns into
 *  a bug carrying a block; the bug chases a nearby target and detonates near it. */
public class TheColonySpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "the_colony"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }

    @Override
    public String displayName() { return "The Colony"; }

    @Override
    public List<ParamDef> params() {
        // Parameters fall into grenade, bug and damage-over-time groups; only the shared
        // spell-only group is appended after them.
        List<ParamDef> list = new ArrayList<>(List.of(
            // Grenade visuals + direct-hit behavior
            ParamDef.itemParam("grenadeBlockVisual", "minecraft:iron_block", "Grenade Block Visual"),
            ParamDef.particleParam("trailParticle", "minecraft:smoke", "Grenade Trail Particle"),
            ParamDef.particleParam("burstParticle", "minecraft:explosion", "Detonation Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("launchSpeed", 1.2f, "Launch Speed (blocks/tick)"),
            ParamDef.floatParam("gravity", 0.05f, "Grenade Arc Gravity"),
            ParamDef.floatParam("directHitDamage", 12.0f, "Damage on a Direct Entity Hit"),
            ParamDef.floatParam("directHitRadius", 2.5f, "AoE Radius on a Direct Entity Hit"),
            // The bug transformation
            ParamDef.floatParam("bugSearchRadius", 16.0f, "How Far the Bug Can Detect a Target to Chase"),
            ParamDef.floatParam("bugChaseSpeed", 1.1f, "Bug Movement Speed Multiplier"),
            ParamDef.floatParam("bugDetonateRange", 1.5f, "Distance to Its Target at Which It Detonates"),
            ParamDef.intParam("bugMaxLifetimeTicks", 200, "Max Time the Bug Chases Before Giving Up and Detonating Anyway"),
            ParamDef.floatParam("bugRideHeight", 0.55f, "How High the Carried Block Rides Above the Bug"),
            ParamDef.floatParam("bugDetonateDamage", 14.0f, "Detonation Damage When the Bug Reaches Its Target"),
            ParamDef.floatParam("bugDetonateRadius", 3.0f, "Detonation Radius When the Bug Reaches Its Target"),
            // DoT
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell takes over the cast, no grenade is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        // The grenade starts half a block ahead of the cast origin, along the look direction.
        Vec3 launchFrom = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // Speed is floored at 0.05 and gravity at 0, so neither setting can go to zero speed or
        // negative gravity.
        float launchSpeed = Math.max(0.05f, params.getFloat("launchSpeed", 1.2f));
        float gravity = Math.max(0.0f, params.getFloat("gravity", 0.05f));

        CraftedBlockBoltProjectile grenade = new CraftedBlockBoltProjectile(level, caster);
        grenade.configure(params, "grenadeBlockVisual", "minecraft:iron_block");
        grenade.setImpactStats(params.getFloat("directHitDamage", 12.0f),
            params.getFloat("directHitRadius", 2.5f),
            SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:explosion")));
        grenade.setGravity(gravity);
        grenade.setTrailParticle(SpellMakerUtil.resolveParticle(
            params.getResourceLocation("trailParticle", "minecraft:smoke")));

        // A one-element array gives both lambdas one mutable flag. The impact check relies on the
        // direct-hit callback running before the impact callback for the same hit.
        final boolean[] directHit = {false};
        grenade.setOnDirectHit((lvl, struck) -> directHit[0] = true);
        grenade.setOnImpact(pos -> {
            // Only a grenade that did not hit an entity directly turns into a bug.
            if (directHit[0]) return;
            // pos is the impact position handed over by the projectile, and the bug spawns there.
            spawnColonyBug(level, caster, params, pos);
        });

        grenade.m_6034_(launchFrom.f_82479_, launchFrom.f_82480_, launchFrom.f_82481_);
        // Velocity follows the look vector at launchSpeed, and the final 0 adds no spread.
        grenade.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, launchSpeed, 0.0f);
        level.m_7967_(grenade);
    }

    // ---- The bug transformation ----

    private void spawnColonyBug(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 pos) {
        // A baby zombie serves as the bug's body; its goals are replaced by a single aggro goal.
        Zombie bug = new Zombie(EntityType.f_20501_, level);
        // The bug spawns at the impact point facing a random yaw between 0 and 360 degrees.
        bug.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, level.f_46441_.m_188501_() * 360.0f, 0.0f);
        bug.m_6863_(true);
        bug.m_21530_();
        // The effect lasts a million ticks, and the three false flags keep it non-ambient, without
        // particles and without an icon.
        bug.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1000000, 0, false, false, false));
        // The predicate matches every goal, so all of them are removed before the single aggro
        // goal is added at priority 1.
        bug.f_21346_.m_262460_(goal -> true);
        bug.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(bug,
            params.getFloat("bugSearchRadius", 16.0f), caster.m_20148_(), true));
        level.m_7967_(bug);

        // Block display carried on top of the bug.
        BlockState carriedState = resolveState(params);
        Display.BlockDisplay rider = new Display.BlockDisplay(EntityType.f_268573_, level);
        // The carried block comes from the same item parameter as the grenade's look; see
        // resolveState for the fallback.
        SpellMakerUtil.setBlockDisplayState(rider, carriedState);
        float rideHeight = params.getFloat("bugRideHeight", 0.55f);
        // The rider is placed once here and then moved onto the bug on every chaseTick.
        rider.m_6034_(pos.f_82479_, pos.f_82480_ + rideHeight, pos.f_82481_);
        level.m_7967_(rider);

        // Lifetime is floored at 1 tick, and the chase starts at tick 0 on the spawn tick.
        chaseTick(level, caster, params, bug, rider, 0,
            Math.max(1, params.getInt("bugMaxLifetimeTicks", 200)));
    }

    private void chaseTick(ServerLevel level, LivingEntity caster, ParamValues params,
                           Zombie bug, Display.BlockDisplay rider, int tick, int maxTicks) {
        // If the bug died some other way, only the rider is cleaned up and nothing detonates.
        if (!bug.m_6084_()) {
            if (!rider.m_213877_()) rider.m_146870_();
            return;
        }

        float rideHeight = params.getFloat("bugRideHeight", 0.55f);
        // The rider is re-placed on every tick, before any exit below, so it tracks the bug right
        // up to detonation.
        rider.m_6034_(bug.m_20185_(), bug.m_20186_() + rideHeight, bug.m_20189_());

        // Caster death or timeout detonates the bug where it stands, so a bug that never found a
        // target still explodes at the end of its lifetime.
        if (!caster.m_6084_() || tick >= maxTicks) {
            detonateBug(level, caster, params, bug, rider);
            return;
        }

        // With no live target, nothing happens this tick except the reschedule, and the lifetime
        // keeps counting.
        LivingEntity target = bug.m_5448_();
        if (target != null && target.m_6084_()) {
            // The path is refreshed only every 10 ticks, starting on tick 0, and the speed is
            // floored at 0.1.
            if (tick % 10 == 0) {
                double speed = Math.max(0.1, params.getFloat("bugChaseSpeed", 1.1f));
                bug.m_21573_().m_5624_(target, speed);
            }
            float detonateRange = params.getFloat("bugDetonateRange", 1.5f);
            // Example: with the default range of 1.5, a target 1.4 away triggers detonation on
            // this tick.
            if (bug.m_20270_(target) <= detonateRange) {
                detonateBug(level, caster, params, bug, rider);
                return;
            }
        }
        // The next tick carries the same bug, rider and maxTicks, with tick one higher.
        DelayedTaskScheduler.schedule(() -> chaseTick(level, caster, params, bug, rider, tick + 1, maxTicks), 1);
    }

    private void detonateBug(ServerLevel level, LivingEntity caster, ParamValues params,
                             Zombie bug, Display.BlockDisplay rider) {
        Vec3 at = bug.m_20182_();
        float damage = params.getFloat("bugDetonateDamage", 14.0f);
        float radius = params.getFloat("bugDetonateRadius", 3.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions burstParticle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("burstParticle", "minecraft:explosion"));
        if (burstParticle != null) {
            // The burst is drawn 0.3 above the bug's position and only when the particle resolves.
            SpellParticles.send(level, burstParticle, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 20, 0.4, 0.3, 0.4, 0.03);
        }
        // Every gathered entity takes the full damage, whatever its distance inside the radius.
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
        }
        // The bug is always removed here, and the rider only if it is not already gone.
        bug.m_146870_();
        if (!rider.m_213877_()) rider.m_146870_();
    }

    // Falls back to an iron block when the configured item has no block form.
    private static BlockState resolveState(ParamValues params) {
        // Reads the same item parameter as the grenade, so the carried block matches the grenade
        // whenever that item has a block form.
        Block carriedBlock = Block.m_49814_(SpellMakerUtil.resolveItem(
            params.getResourceLocation("grenadeBlockVisual", "minecraft:iron_block")));
        return (carriedBlock == Blocks.f_50016_ ? Blocks.f_50075_ : carriedBlock).m_49966_();
    }
}
