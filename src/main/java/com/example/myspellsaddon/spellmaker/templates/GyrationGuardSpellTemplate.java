/*
 * Runs a self-rescheduling per-tick loop. cast starts gyrateTick at tick 0 with an empty guard
 * list and an empty hit-cooldown map, and each call schedules the next one a tick later through
 * DelayedTaskScheduler, passing both collections on. Every call re-reads the parameters and places
 * up to MAX_GUARDS points evenly around a center, at an angle of tick times spinSpeed plus an even
 * share of 360 degrees. It then damages living entities near each point, subject to a per-UUID
 * cooldown. Guard block props are replaced only on even ticks, and the set still held is removed
 * when the loop ends.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Spinning Guard Blocks — up to 3 guard blocks continuously orbit the
 * caster at a chosen radius and spin speed. Any creature that closes within the
 * guard's collision thickness takes damage (with a brief per-target cooldown so a
 * grounded target isn't shredded every tick) and is knocked outward. The guards
 * are removed when the duration ends or the caster dies.
 */
public class GyrationGuardSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on guardCount in gyrateTick; a configured 5 becomes 3 and a configured 0 becomes
     * 1.
     */
    private static final int MAX_GUARDS = 3;

    @Override
    public String id() { return "gyration_guard"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Gyration Guard"; }

    @Override
    public List<ParamDef> params() {
        // The list is wrapped in an ArrayList because List.of is immutable and the util parameter
        // lists are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam(   "guardBlockVisual",     "minecraft:obsidian", "Guard Block Visual"),
            ParamDef.particleParam("particle",            "minecraft:crit",     "Guard Particle"),
            ParamDef.schoolParam( "school",               "irons_spellbooks:evocation", "School"),
            ParamDef.intParam(    "guardCount",           2,      "Orbiting Guard Blocks (capped at 3)"),
            ParamDef.floatParam(  "orbitRadius",          3.0f,   "Orbit Radius Around the Caster"),
            ParamDef.floatParam(  "spinSpeed",            8.0f,   "Spin Speed (deg/tick)"),
            ParamDef.floatParam(  "collisionThickness",   1.1f,   "Guard Block Contact Radius"),
            ParamDef.floatParam(  "damagePerContact",     5.0f,   "Damage Per Contact"),
            ParamDef.floatParam(  "knockbackStrength",    1.2f,   "Outward Knockback Strength"),
            ParamDef.intParam(    "hitCooldownTicks",     15,     "Per-Entity Hit Cooldown (ticks)"),
            ParamDef.intParam(    "durationTicks",        140,    "Total Duration (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override handles the cast, no guard loop is started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // durationTicks is floored at 1, so a zero or negative value still runs one tick; the new
        // list and map created here are the state carried through every later tick of this cast.
        gyrateTick(level, caster, v, 0, Math.max(1, v.getInt("durationTicks", 140)),
            new ArrayList<>(), new HashMap<>());
    }

    /**
     * guards holds the props spawned on the most recent even tick; hitCooldowns maps each entity
     * UUID to the tick on which it was last hit.
     */
    private void gyrateTick(ServerLevel level, LivingEntity caster, ParamValues v,
                            int tick, int durationTicks,
                            List<FallingBlockEntity> guards, Map<UUID, Integer> hitCooldowns) {
        // On the first call where caster.m_6084_() is false or tick reaches durationTicks, the
        // held guards get m_146870_ and nothing more is scheduled. This is the final cleanup of
        // the loop.
        if (!caster.m_6084_() || tick >= durationTicks) {
            guards.forEach(Entity::m_146870_);
            return;
        }

        // Parameters are re-read every tick. guardCount is clamped to 1..3, thickness has a floor
        // of 0.1 and the cooldown a floor of 0, while radius, speed, damage and knockback are used
        // as given; a negative spinSpeed turns the angle the other way.
        int guardCount = Math.min(MAX_GUARDS, Math.max(1, v.getInt("guardCount", 2)));
        float  orbitRadius      = v.getFloat("orbitRadius", 3.0f);
        float  spinSpeed        = v.getFloat("spinSpeed", 8.0f);
        float  collisionThick   = Math.max(0.1f, v.getFloat("collisionThickness", 1.1f));
        float  damagePerHit     = v.getFloat("damagePerContact", 5.0f);
        float  knockback        = v.getFloat("knockbackStrength", 1.2f);
        int    hitCooldownTicks = Math.max(0, v.getInt("hitCooldownTicks", 15));
        String school           = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions part    = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        BlockState guardState   = resolveState(v);

        Vec3 center = caster.m_20182_().m_82520_(0, 1.0, 0);
        // Guard props are respawned every other tick; in between the previous ones are kept.
        boolean drawGuards = (tick % 2 == 0);
        // Collects this tick's props only when drawGuards is true; on odd ticks it stays empty and
        // is dropped.
        List<FallingBlockEntity> nextGuards = new ArrayList<>();

        for (int g = 0; g < guardCount; g++) {
            // With guardCount 2 and spinSpeed 8, on tick 10 guard 0 is at 80 degrees and guard 1
            // is at 260 degrees. The angle keeps growing, and cos and sin wrap it.
            double angle = Math.toRadians(tick * spinSpeed + (360.0 * g / guardCount));
            Vec3 gPos = center.m_82520_(Math.cos(angle) * orbitRadius, 0, Math.sin(angle) * orbitRadius);

            if (drawGuards) {
                // Props are placed only on even ticks, so the visuals move in two-tick steps while
                // the contact check below uses the exact angle of every tick.
                FallingBlockEntity guard = SpellMakerUtil.spawnFrozenFallingBlockProp(
                    level, BlockPos.m_274561_(gPos.f_82479_, gPos.f_82480_, gPos.f_82481_), guardState);
                nextGuards.add(guard);
                // Particles follow the same even-tick rhythm, and a null particle skips the burst.
                if (part != null) SpellMakerUtil.sendParticleBurst(level,
                    gPos.f_82479_, gPos.f_82480_, gPos.f_82481_, v, part);
            }

            // Contact runs on every tick for every guard, so an entity in range of two guards is
            // checked twice in one tick. The cooldown entry written by the first hit blocks the
            // second one unless hitCooldownTicks is 0.
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, gPos, collisionThick, caster)) {
                Integer lastHit = hitCooldowns.get(hit.m_20148_());
                // With hitCooldownTicks 15, an entity hit on tick 20 can next be hit on tick 35.
                // Entries stay in the map for the rest of the cast.
                if (lastHit == null || tick - lastHit >= hitCooldownTicks) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, damagePerHit, school, v);
                    // kb is built from the hit entity's offset from center and scaled by
                    // knockback.
                    Vec3 kb = hit.m_20182_().m_82546_(center).m_82541_().m_82490_(knockback);
                    // Only the x and z of kb are used; the y passed is the larger of 0.3 and the
                    // entity's current m_20184_ y.
                    hit.m_20334_(kb.f_82479_, Math.max(hit.m_20184_().f_82480_, 0.3), kb.f_82481_);
                    hitCooldowns.put(hit.m_20148_(), tick);
                }
            }
        }

        // On even ticks the fresh props are carried forward and the old ones are removed just
        // below. On odd ticks the old list goes on unchanged, so only one set of props is held
        // between ticks.
        List<FallingBlockEntity> kept = drawGuards ? nextGuards : guards;
        if (drawGuards) {
            guards.forEach(Entity::m_146870_);
        }
        // The same hitCooldowns map is passed on, so cooldowns carry across ticks.
        DelayedTaskScheduler.schedule(() -> gyrateTick(level, caster, v, tick + 1,
            durationTicks, kept, hitCooldowns), 1);
    }

    /**
     * Resolves the guard block from the configured item, falling back to Blocks.f_50080_ when that
     * gives Blocks.f_50016_. The resulting m_49966_ state is used for every guard on this tick.
     */
    private static BlockState resolveState(ParamValues v) {
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(
            v.getResourceLocation("guardBlockVisual", "minecraft:obsidian")));
        if (block == Blocks.f_50016_) block = Blocks.f_50080_;
        return block.m_49966_();
    }
}
