/*
 * cast picks a ground point within range, spawns the ball prop above it and starts spin at tick 0.
 * spin runs once per tick by rescheduling itself through DelayedTaskScheduler with a delay of 1.
 * It stops when the tick passes the duration or ball.m_6084_() returns false. One lastHit map,
 * created per cast, is passed through every call and holds each target's hit cooldown. Beam count,
 * radius, particle, school, damage and shove are re-read from params on every tick.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hangs a spinning disco ball over the target point. Revolving beams sweep the
 * floor beneath it, damaging, dazzling and shoving the enemies they touch, with
 * note-block sounds, until the duration runs out.
 */
public class DiscoBallSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "disco_ball";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONTROL;
    }

    @Override
    public String displayName() {
        return "Disco Ball";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:sea_lantern", "Ball Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 24.0f, "Cast Range"),
                ParamDef.floatParam("height", 6.0f, "Hang Height"),
                ParamDef.floatParam("radius", 7.0f, "Floor Radius"),
                ParamDef.intParam("beams", 5, "Beams"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("damage", 2.0f, "Damage per Dazzle"),
                ParamDef.floatParam("shove", 0.6f, "Dance Shove")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 floor = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 24.0f));
        // The hang point is always at least 2 above the floor point, even if height is set lower.
        Vec3 hang = floor.m_82520_(0, Math.max(2.0f, params.getFloat("height", 6.0f)), 0);
        // Duration is at least 20 ticks.
        int duration = Math.max(20, params.getInt("durationTicks", 160));

        SpellVisualProp ball = SpellVisualProp.spawn(level, hang, params, "mainVisual", "minecraft:sea_lantern",
                duration + 5);
        SpellMakerUtil.playSoundId(level, hang, "minecraft:block.note_block.chime", 1.5f, 1.0f);
        // A fresh map per cast keeps hit cooldowns separate between casts.
        spin(level, caster, params, ball, floor, hang, new HashMap<>(), 0, duration);
    }

    /**
     * Runs one animation tick and then schedules the next. tick counts up from 0, and endTick is
     * inclusive.
     */
    private void spin(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp ball,
                      Vec3 floor, Vec3 hang, Map<UUID, Integer> lastHit, int tick, int endTick) {
        // Ticks 0..endTick run, so a 160-tick duration runs 161 times. ball.m_146870_() is called
        // on either exit.
        if (tick > endTick || !ball.m_6084_()) {
            ball.m_146870_();
            return;
        }

        // The ball turns 0.12 rad per tick, about 19.2 rad over the default 160 ticks.
        double spinAngle = tick * 0.12;
        // Ball stays put; only its facing spins.
        ball.place(hang, new Vec3(Math.cos(spinAngle), 0, Math.sin(spinAngle)));

        // Clamped to 1..12 beams.
        int beams = Math.max(1, Math.min(12, params.getInt("beams", 5)));
        // Floor radius is at least 1.5.
        double radius = Math.max(1.5f, params.getFloat("radius", 7.0f));
        ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:end_rod", ParticleTypes.f_123810_);
        String school = params.getString("school", "irons_spellbooks:holy");

        for (int b = 0; b < beams; b++) {
            // Beams revolve around the floor point at varying speeds and re-space, dazzling.
            double angle = spinAngle * (b % 2 == 0 ? 1.0 : -1.3) + Math.PI * 2 * b / beams;
            // Reach oscillates between 0.35·radius and the full radius; for a radius of 7 that is
            // 2.45 to 7.
            double reach = radius * (0.35 + 0.65 * (0.5 + 0.5 * Math.sin(tick * 0.07 + b)));
            Vec3 end = floor.m_82520_(Math.cos(angle) * reach, 0.1, Math.sin(angle) * reach);
            // The beam line is drawn only on even ticks. Hits are still checked every tick.
            if (tick % 2 == 0) {
                SpellMakerUtil.spawnParticleLine(level, particle, hang, end, 10);
            }
            // Enemies within 1.3 of the beam's floor end are hit.
            for (LivingEntity hit : DrawnSpellUtil.enemiesNear(level, caster, end, 1.3)) {
                // Each target has its own 10-tick hit cooldown.
                if (lastHit.getOrDefault(hit.m_20148_(), -100) > tick - 10) {
                    continue;
                }
                lastHit.put(hit.m_20148_(), tick);
                // Clear invulnerability frames so consecutive beam hits land.
                hit.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit, params.getFloat("damage", 2.0f), school, params);
                // The effect lasts 60 ticks at amplifier 0.
                hit.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 60, 0), caster); // dazzled
                double shoveAngle = level.f_46441_.m_188500_() * Math.PI * 2;
                double shove = params.getFloat("shove", 0.6f);
                // The shove has a random horizontal direction with magnitude `shove` and a fixed
                // 0.3 vertical component. f_19864_ is set right after it.
                hit.m_20334_(Math.cos(shoveAngle) * shove, 0.3, Math.sin(shoveAngle) * shove);
                hit.f_19864_ = true;
                SpellMakerUtil.sendParticleBurst(level, hit.m_20185_(), hit.m_20186_() + 1.0, hit.m_20189_(), params, particle);
            }
        }

        // Every 10 ticks the next of three note sounds plays. The pitch is 0.8 + (n % 5)·0.15,
        // where n = tick/10; at tick 40, n=4 gives the bell at pitch 1.4.
        if (tick % 10 == 0) {
            String[] chimes = {
                    "minecraft:block.note_block.bit", "minecraft:block.note_block.bell",
                    "minecraft:block.note_block.pling",
            };
            SpellMakerUtil.playSoundId(level, hang, chimes[(tick / 10) % chimes.length], 1.0f, 0.8f + ((tick / 10) % 5) * 0.15f);
        }

        // The lambda carries the same lastHit map and ball into the next tick, one tick later.
        DelayedTaskScheduler.schedule(
                () -> spin(level, caster, params, ball, floor, hang, lastHit, tick + 1, endTick), 1);
    }
}
