/*
 * Runs a boss spell that slams a disc of ground near the caster's aimed enemy point and then keeps
 * that disc active as a rock-fall zone. cast deals the opening slam and starts zoneTick, which
 * reschedules itself one tick at a time to redraw the boundary and launch rock waves at random
 * points in the disc. Each rock is first warned with particle rings, then spawned as a falling
 * block whose landing calls impact for area damage and a chance of a golem. One golem list made in
 * cast is shared by every tick, rock and impact of that cast, so the golem cap counts per zone. A
 * rock already falling still lands and deals damage after the caster dies, because impact does not
 * check whether the caster is alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.FallingBlockLandingTracker;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MinotaurDeadZoneSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "minotaur_dead_zone"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Minotaur's Dead Zone"; }

    @Override
    public List<ParamDef> params() {
        // The fallback values passed to the getters in cast and the helpers match these defaults,
        // so changing a default here does not change the fallbacks below.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("rockBlockVisual", "minecraft:cobblestone", "Falling Rock Block Visual"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Zone Boundary Particle"),
                ParamDef.particleParam("warningParticle", "minecraft:large_smoke", "Rock Warning Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 14f, "Max Placement Range"),
                ParamDef.floatParam("zoneRadius", 4f, "Dead Zone Radius"),
                ParamDef.floatParam("slamDamage", 8f, "Initial Slam Damage"),
                ParamDef.floatParam("slamKnockback", 0.9f, "Initial Slam Knockback"),
                ParamDef.intParam("zoneDurationTicks", 700, "Dead Zone Duration (ticks, 700 = 35s)"),
                ParamDef.intParam("rockIntervalTicks", 12, "Ticks Between Rock Waves"),
                ParamDef.intParam("rocksPerWave", 2, "Rocks Per Wave"),
                ParamDef.intParam("rockWarningTicks", 12, "Warning Time Before Each Rock Drops (ticks)"),
                ParamDef.intParam("rockFallHeight", 10, "Rock Drop Height (blocks)"),
                ParamDef.floatParam("rockDamage", 10f, "Rock Impact Damage"),
                ParamDef.floatParam("rockImpactRadius", 1.6f, "Rock Impact Radius"),
                ParamDef.floatParam("golemChance", 0.15f, "Golem Spawn Chance Per Rock (0-1)"),
                ParamDef.intParam("maxGolems", 3, "Max Golems Alive From One Zone"),
                new ParamDef("golemEntity", ParamType.ENTITY, "minecraft:iron_golem", "Golem Entity"),
                ParamDef.intParam("golemDurationSeconds", 20, "Golem Lifetime (seconds)"),
                ParamDef.floatParam("golemMeleeDamage", 6f, "Golem Melee Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // If a bound spell override handles the cast, none of the zone logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The zone center is fixed here, and every later tick, rock and boundary ring is placed
        // relative to it even if the caster moves.
        Vec3 center = SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("range", 14f)));
        // The radius is clamped to at least 1, so a zoneRadius of zero or less still gives a
        // 1-block disc for the slam, the ring and the rock spread.
        float radius = Math.max(1f, v.getFloat("zoneRadius", 4f));
        String school = v.getString("school", "irons_spellbooks:evocation");

        // Opening slam: damage and knock back everything inside the zone.
        float slamDamage = v.getFloat("slamDamage", 8f);
        float slamKnock = v.getFloat("slamKnockback", 0.9f);
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, slamDamage, school, v);
            // Knockback is horizontal, pointing from the center toward the entity. For an entity
            // at center + (3, 1, 4) the direction is (0.6, 0, 0.8), giving a push of (0.54, 0.35,
            // 0.72) with knockback 0.9.
            Vec3 away = hit.m_20182_().m_82546_(center);
            // An entity standing almost exactly on the center (squared offset under 1e-4) has no
            // usable direction, so a fixed +Z direction is used instead of normalizing a near-zero
            // vector.
            Vec3 dir = away.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1)
                    : new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
            hit.m_5997_(dir.f_82479_ * slamKnock, 0.35, dir.f_82481_ * slamKnock);
            hit.f_19864_ = true;
        }
        SpellParticles.send(level, ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                6, radius * 0.4, 0.2, radius * 0.4, 0.0);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode", 1.2f, 0.6f);

        // Starts the loop at tick 0 with a duration of at least 1 and a fresh golem list that
        // every later call shares.
        zoneTick(level, caster, v, center, radius, 0,
                Math.max(1, v.getInt("zoneDurationTicks", 700)), new ArrayList<>());
    }

    /**
     * Handles one zone tick and then schedules itself for the next tick with tick + 1, so it runs
     * up to duration times with the same parameters, center, radius and golem list.
     */
    private void zoneTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                          float radius, int tick, int duration, List<Entity> golems) {
        // This is the only exit from the self-scheduling chain. Without it the loop would
        // reschedule forever, and it also stops the zone when the caster dies.
        if (!caster.m_6084_() || tick >= duration) return;
        // The boundary ring is redrawn every 5 ticks, with max(12, radius * 6) points. For
        // example, radius 4 gives 24 points.
        if (tick % 5 == 0) {
            ParticleOptions ring = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:campfire_cosy_smoke"));
            SpellMakerUtil.spawnParticleRing(level, ring, center, radius,
                    Math.max(12, (int) (radius * 6)));
        }
        // The interval is clamped to at least 1 tick. Tick 0 always passes the check, so the first
        // wave falls right after the slam. With the defaults (700 ticks, interval 12), waves run
        // at ticks 0, 12, …, 696, which is 59 waves.
        int interval = Math.max(1, v.getInt("rockIntervalTicks", 12));
        if (tick % interval == 0) {
            int rocks = Math.max(1, v.getInt("rocksPerWave", 2));
            for (int r = 0; r < rocks; r++) {
                // Sqrt distance so rocks rain evenly across the disc, not clumped at center.
                double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                double dist = Math.sqrt(level.f_46441_.m_188500_()) * radius;
                // Each target is snapped to the ground at its own spot, so on uneven terrain
                // warnings and drops sit at the local ground height rather than the center's
                // height.
                Vec3 target = SpellMakerUtil.groundSnap(level, caster,
                        center.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
                telegraphRock(level, caster, v, target, golems);
            }
        }
        DelayedTaskScheduler.schedule(
                () -> zoneTick(level, caster, v, center, radius, tick + 1, duration, golems), 1);
    }

    /** Warning tell on the ground first, then the rock drops. */
    private void telegraphRock(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 target, List<Entity> golems) {
        // A negative warning time is treated as 0. Rings are scheduled every 4 ticks below warn
        // (ticks 0, 4 and 8 for warn 12), and a warn of 0 gives no rings.
        int warn = Math.max(0, v.getInt("rockWarningTicks", 12));
        ParticleOptions tell = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("warningParticle", "minecraft:large_smoke"));
        float impact = v.getFloat("rockImpactRadius", 1.6f);
        for (int i = 0; i < warn; i += 4) {
            DelayedTaskScheduler.schedule(
                    () -> SpellMakerUtil.spawnParticleRing(level, tell, target, impact, 10), i);
        }
        // The drop waits at least one tick even when warn is 0, so it never runs within this call.
        DelayedTaskScheduler.schedule(() -> dropRock(level, caster, v, target, golems), Math.max(1, warn));
    }

    private void dropRock(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 target, List<Entity> golems) {
        // A caster that has died by the time the warning ends cancels this rock.
        if (!caster.m_6084_()) return;
        // Scan down from the fall height for the first air block; if none, the rock lands instantly.
        int fallHeight = Math.max(3, v.getInt("rockFallHeight", 10));
        BlockPos spawn = null;
        for (int dy = fallHeight; dy >= 3; dy--) {
            // The probe uses the target's x and z with y raised by dy, turned into the block
            // position that contains that point.
            BlockPos probe = BlockPos.m_274561_(target.f_82479_, target.f_82480_ + dy, target.f_82481_);
            if (level.m_8055_(probe).m_60795_()) { spawn = probe; break; }
        }
        if (spawn == null) {
            impact(level, caster, v, target, golems);
            return;
        }
        BlockState state = resolveState(v);
        // The rock uses the block chosen by rockBlockVisual and is registered with the landing
        // tracker below.
        FallingBlockEntity rock = SpellMakerUtil.spawnDespawningFallingBlock(
                level, spawn, state, 0.0f, 0);
        // The callback reads the rock's position when it fires, so damage lands where the block
        // actually ended up rather than at the original target.
        FallingBlockLandingTracker.register(rock, () -> impact(level, caster, v, rock.m_20182_(), golems));
    }

    /**
     * Damages every living entity that gatherInRadius returns around the landing point, shows
     * particles, and may summon a golem into the shared list.
     */
    private void impact(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 pos, List<Entity> golems) {
        float damage = v.getFloat("rockDamage", 10f);
        float radius = v.getFloat("rockImpactRadius", 1.6f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, pos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, v);
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:campfire_cosy_smoke"));
        // resolveParticle can return null here, and then the burst is skipped while the damage and
        // sound still happen.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, v, particle);
        }
        SpellMakerUtil.playSoundId(level, pos, "minecraft:block.stone.break", 1.0f, 0.7f);
        // Occasional golem, capped by how many from this zone are still alive.
        golems.removeIf(e -> !e.m_6084_());
        // A maxGolems of 0 or less disables golems. With the defaults, each impact has a 15% roll
        // until 3 golems from this zone are alive at once.
        int maxGolems = Math.max(0, v.getInt("maxGolems", 3));
        if (golems.size() < maxGolems
                && level.f_46441_.m_188501_() < v.getFloat("golemChance", 0.15f)) {
            Entity golem = spawnGolem(level, caster, v, pos);
            // Only successful spawns are counted, so a failed spawn never uses up a slot.
            if (golem != null) golems.add(golem);
        }
    }

    /**
     * Delegates the summon to SummonSpellTemplate.spawnAlly with the lifetime, melee damage and
     * school from the parameters, shows particles only on success, and returns null when no entity
     * was made.
     */
    private Entity spawnGolem(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 pos) {
        Entity golem = SummonSpellTemplate.spawnAlly(
                level,
                caster,
                v.getResourceLocation("golemEntity", "minecraft:iron_golem"),
                pos,
                v.getInt("golemDurationSeconds", 20),
                v.getFloat("golemMeleeDamage", 6f),
                v.getString("school", "irons_spellbooks:evocation")
        );
        if (golem != null) {
            SpellParticles.send(level, ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_,
                    20, 0.5, 0.6, 0.5, 0.02);
        }
        return golem;
    }

    /**
     * Turns the rockBlockVisual item into a block's default state. If the item maps to one
     * particular block, a fixed substitute block is used instead.
     */
    private static BlockState resolveState(ParamValues v) {
        var item = SpellMakerUtil.resolveItem(v.getResourceLocation("rockBlockVisual", "minecraft:cobblestone"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = Blocks.f_50652_;
        return block.m_49966_();
    }
}
