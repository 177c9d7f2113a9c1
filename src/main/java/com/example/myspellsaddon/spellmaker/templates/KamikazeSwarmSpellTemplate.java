/*
 * Spawns up to 20 puppeted entities near the caster and drives all of them from a single per-tick
 * loop until every one has exploded. cast sorts enemies around an aim point and deals them out
 * round-robin. tick steers each unfinished Diver, picks a new target when its own is gone, and
 * calls boom on contact, when the fuse runs out or when the caster dies. The divers list and each
 * Diver's mutable position, target and done flag are the state carried across the scheduled ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Kamikaze Swarm</b> — puppets many weak entities that seek and explode, each
 * independently: each one flies at its own nearest enemy, flies on along the caster's
 * look direction while it has none, and detonates on contact or at the fuse. Damage
 * scales with swarm size, since every member explodes on its own.
 */
public class KamikazeSwarmSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "kamikaze_swarm"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Kamikaze Swarm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:bat", "Swarm Entity"),
                ParamDef.particleParam("particle", "minecraft:smoke", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("count", 6, "Swarm Size"),
                ParamDef.floatParam("seekRange", 24.0f, "Seek Range"),
                ParamDef.floatParam("speed", 0.6f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 7.0f, "Explosion Damage"),
                ParamDef.floatParam("blastRadius", 2.5f, "Explosion Radius"),
                ParamDef.intParam("fuseTicks", 120, "Fuse (ticks)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    /** One member of the swarm. */
    private static final class Diver {
        final Entity body;
        /**
         * Tracked position, advanced by tick and passed to place; explosions happen here rather
         * than at the body's reported position.
         */
        Vec3 pos;
        LivingEntity target;
        /**
         * Set only by boom; tick skips finished divers and stops rescheduling once none remain.
         */
        boolean done;

        Diver(Entity body, Vec3 pos, LivingEntity target) {
            this.body = body;
            this.pos = pos;
            this.target = target;
        }
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Enemies are searched around the aim point, not the caster, and sorted by distance to it.
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("seekRange", 24.0f));
        List<LivingEntity> enemies = new ArrayList<>(
                DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("seekRange", 24.0f)));
        enemies.sort(Comparator.comparingDouble(e -> e.m_20238_(aim)));

        // Swarm size is clamped to 1–20.
        int count = Math.max(1, Math.min(20, values.getInt("count", 6)));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        List<Diver> divers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each body starts within ±0.75 blocks horizontally and 0–1 block above the cast
            // origin.
            Vec3 at = origin.m_82520_((level.f_46441_.m_188500_() - 0.5D) * 1.5D,
                    level.f_46441_.m_188500_(), (level.f_46441_.m_188500_() - 0.5D) * 1.5D);
            Entity body = EntitySpellUtil.puppet(level, values.getResourceLocation("entityType", "minecraft:bat"),
                    at, caster.m_20154_());
            // A null body is skipped, so the swarm can be smaller than count or even empty; an
            // empty swarm makes tick stop on its first run.
            if (body != null) {
                // With no enemies every diver starts without a target and flies along the look
                // direction, searching again each tick.
                divers.add(new Diver(body, at,
                        enemies.isEmpty() ? null : enemies.get(i % enemies.size())));
            }
        }
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.bat.takeoff", 1.2f, 0.8f);
        // The look direction is captured once as fuseDir; later turns of the caster do not
        // redirect targetless divers.
        tick(level, caster, values, divers, caster.m_20154_(), 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      List<Diver> divers, Vec3 fuseDir, int elapsed) {
        // Fuse and speed are reread on every tick, with floors of 10 ticks and 0.1 blocks/tick.
        int fuse = Math.max(10, values.getInt("fuseTicks", 120));
        double speed = Math.max(0.1f, values.getFloat("speed", 0.6f));
        boolean anyFlying = false;
        for (int i = 0; i < divers.size(); i++) {
            Diver diver = divers.get(i);
            if (diver.done) continue;
            anyFlying = true;
            // Fuse expiry or caster death detonates every remaining diver where it stands on the
            // same tick.
            if (elapsed >= fuse || !caster.m_6084_()) {
                boom(level, caster, values, diver);
                continue;
            }
            // Retargeting picks the enemy nearest to this diver's own position, which may still be
            // none.
            if (diver.target == null || !diver.target.m_6084_()) {
                Vec3 from = diver.pos;
                diver.target = DrawnSpellUtil.enemiesNear(level, caster, from,
                                values.getFloat("seekRange", 24.0f)).stream()
                        .min(Comparator.comparingDouble(e -> e.m_20238_(from)))
                        .orElse(null);
            }
            // Heads for the target's bounding-box centre, or one fuseDir length ahead when there
            // is no target.
            Vec3 toward = (diver.target != null
                    ? diver.target.m_20191_().m_82399_()
                    : diver.pos.m_82549_(fuseDir)).m_82546_(diver.pos);
            // Contact distance is half the target's width plus 0.8: a target 0.6 wide triggers at
            // 1.1 blocks from its centre.
            if (diver.target != null
                    && toward.m_82553_() < diver.target.m_20205_() * 0.5D + 0.8D) {
                boom(level, caster, values, diver);
                continue;
            }
            // Bob per-diver so the swarm doesn't fly in lockstep.
            Vec3 bob = new Vec3(Math.sin(elapsed * 0.4D + i * 1.7D),
                    Math.cos(elapsed * 0.5D + i * 1.0D),
                    Math.cos(elapsed * 0.4D + i * 1.7D)).m_82490_(0.15D);
            // Each step is the unit direction times speed plus the bob, which adds at most 0.15
            // per axis.
            Vec3 step = toward.m_82541_().m_82490_(speed).m_82549_(bob);
            diver.pos = diver.pos.m_82549_(step);
            EntitySpellUtil.place(diver.body, diver.pos, step);
            if (elapsed % 3 == 0) {
                SpellParticles.send(level,
                        SpellFx.particle(values, "particle", "minecraft:smoke", ParticleTypes.f_123762_),
                        diver.pos.f_82479_, diver.pos.f_82480_, diver.pos.f_82481_, 1, 0.05, 0.05, 0.05, 0);
            }
        }
        // The flag is set before a diver detonates, so one extra tick runs after the last
        // explosion; that tick finds all divers done and ends the loop.
        if (anyFlying) {
            DelayedTaskScheduler.schedule(
                    () -> tick(level, caster, values, divers, fuseDir, elapsed + 1), 1);
        }
    }

    private void boom(ServerLevel level, LivingEntity caster, ParamValues values, Diver diver) {
        // Marked done first so that later ticks skip this diver even though it stays in the list.
        diver.done = true;
        EntitySpellUtil.remove(diver.body);
        SpellFx.explode(level, caster, values, diver.pos,
                Math.max(0.5f, values.getFloat("blastRadius", 2.5f)),
                values.getFloat("damage", 7.0f),
                values.getString("school", "irons_spellbooks:fire"), 0.5D);
    }
}
