/*
 * Casts a control spell that hangs a pendulum prop above a ground point picked near an enemy
 * within range. It then runs a tick that reschedules itself once per server tick until the
 * duration ends. Each tick swings the prop on a two-unit arc, joins it to the anchor with a
 * particle line, and walks the nearby enemies, holding each one that can see the prop. The health
 * map and the shattered set are created once in cast and shared by every tick through the
 * rescheduled lambda, so a trance broken by damage stays broken for the rest of the cast.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Hypnotic Pendulum. A pendulum visual swings above the target point, linked to its anchor by a
 * particle line. Enemies near it that can see it are entranced: held in place, slowed and made
 * to stare at the pendulum. Taking damage while entranced breaks the trance for that enemy with
 * a glass break sound.
 */
public class HypnoticPendulumSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "hypnotic_pendulum"; }
    @Override public String displayName() { return "Hypnotic Pendulum"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of gives an unmodifiable list, and the
        // shared dot, particle-slot and spell-only parameter groups are appended after it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:clock", "Pendulum Visual"),
                ParamDef.particleParam("particle", "minecraft:witch", "Trance Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("radius", 8f, "Trance Radius"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the override reports that a bound spell handled the cast, that spell replaces the
        // pendulum entirely and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 20f)).m_82520_(0.0D, 3.5D, 0.0D);
        // The duration is floored at 20 ticks here and again for the tick loop, and spawn is given
        // 10 ticks more than the loop runs. For example, a setting of 5 yields a 20-tick loop and
        // 30 passed to spawn.
        SpellVisualProp pendulum = SpellVisualProp.spawn(level, target, v, "mainVisual",
                "minecraft:clock", Math.max(20, v.getInt("durationTicks", 160)) + 10);
        SpellMakerUtil.playSoundId(level, target, "minecraft:block.bell.resonate", 1.2F, 1.5F);
        // Starts the loop at n = 0 with empty tracking collections that belong to this one cast
        // only.
        tick(level, caster, v, pendulum, target, new HashMap<>(), new HashSet<>(), 0, Math.max(20, v.getInt("durationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp pendulum,
                      Vec3 center, Map<UUID, Float> lastHealth, Set<UUID> shattered, int n, int durationTicks) {
        // When n reaches the duration or the caster check fails, the prop is acted on and the
        // method returns before scheduling, which ends the loop.
        if (n >= durationTicks || !caster.m_6084_()) { pendulum.m_146870_(); return; }
        // The bob swings side to side (relative to the caster's facing) below the anchor point.
        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The swing angle is itself a sine of time, with amplitude 0.9 rad and period 2π/0.12 ≈ 52
        // ticks. At n = 0 the angle is 0, giving a horizontal term of sin(0)·2 = 0 and a vertical
        // term of −cos(0)·2 = −2, straight below. Near n = 13 it peaks at 0.9, giving about 1.57
        // sideways and −1.24 vertical, so the bob stays two units from the anchor.
        double swing = Math.sin(n * 0.12D) * 0.9D;
        Vec3 bob = center.m_82549_(side.m_82490_(Math.sin(swing) * 2.0D)).m_82520_(0.0D, -Math.cos(swing) * 2.0D, 0.0D);
        pendulum.place(bob, bob.m_82546_(center));
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:witch", ParticleTypes.f_123771_);
        SpellMakerUtil.spawnParticleLine(level, particle, center, bob, 4);

        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, bob, Math.max(1.0F, v.getFloat("radius", 8f)))) {
            UUID id = target.m_20148_();
            if (shattered.contains(id)) continue;
            // Only enemies that can see the pendulum are entranced.
            if (!target.m_142582_(pendulum)) continue;
            Float hp = lastHealth.get(id);
            // Health is compared with the value stored on an earlier tick, using a 0.01 tolerance.
            // With 20.0 stored, a current 19.995 keeps the trance and a current 19.5 shatters it.
            // An enemy seen for the first time has no entry yet and is simply recorded.
            if (hp != null && target.m_21223_() < hp - 0.01F) {
                // Took damage while entranced. Shatter.
                shattered.add(id);
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.glass.break", 0.8F, 1.6F);
                continue;
            }
            lastHealth.put(id, target.m_21223_());
            // Entranced: locked into staring at the pendulum, nearly rooted in place.
            target.m_7618_(EntityAnchorArgument.Anchor.EYES, bob);
            // Math.min passes a negative second component through and turns a positive one into 0,
            // so downward motion survives while upward and horizontal motion are cancelled.
            target.m_20334_(0.0D, Math.min(0.0D, target.m_20184_().f_82480_), 0.0D);
            target.f_19864_ = true;
            // The five-tick effect at amplifier 10 is reapplied on every tick, so it persists only
            // while the enemy keeps being entranced and lapses shortly after.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 10, false, false));
            // Only Mob instances get these extra calls; other living entities receive the facing,
            // motion and effect treatment alone.
            if (target instanceof Mob mob) { mob.m_6710_(null); mob.m_21573_().m_26573_(); }
            if (n % 15 == 0) SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3D, target.m_20189_(), 2, 0.2D, 0.1D, 0.2D, 0.01D);
        }
        // Plays a chime every 20 ticks, with the pitch alternating by (n / 20) % 2. Ticks n = 0
        // and 40 give 0.5, and n = 20 and 60 give 0.75.
        if (n % 20 == 0) SpellMakerUtil.playSoundId(level, bob, "minecraft:block.note_block.chime", 0.8F, 0.5F + (n / 20 % 2) * 0.25F);
        // next gets its own variable because the lambda can capture only effectively final locals,
        // and n is not passed directly.
        int next = n + 1;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, pendulum, center, lastHealth, shattered, next, durationTicks), 1);
    }
}
