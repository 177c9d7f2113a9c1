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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Tetherball</b> — ORBITALS. A ball on a tether spins around a pole
 * planted at the target point, winding the rope shorter and shorter as it orbits;
 * whatever it sweeps through takes a hit and is knocked away from the pole. Once the
 * rope is wound in (or time runs out) the props are removed and the pole detonates
 * with an AoE. The ball and pole are {@link SpellVisualProp} displays, hits and the
 * finale go through {@link SpellMakerUtil} and {@link SpellFx}, and the rope is drawn
 * with particle lines.
 */
public class TetherballSpellTemplate implements SpellMakerTemplate {
    @Override public String id()                 { return "tetherball"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName()        { return "Tetherball"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_block", "Ball Visual"),
                ParamDef.itemParam("poleVisual", "minecraft:end_rod", "Pole Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Rope Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Range"),
                ParamDef.floatParam("ropeLength", 6.0f, "Starting Rope Length"),
                ParamDef.floatParam("windPerLap", 1.0f, "Rope Wound per Lap"),
                ParamDef.floatParam("ballSpeed", 0.8f, "Ball Speed (blocks/tick)"),
                ParamDef.floatParam("hitDamage", 6.0f, "Hit Damage"),
                ParamDef.floatParam("finalDamage", 12.0f, "Final Slam Damage")));
        l.addAll(SpellMakerUtil.dotParams(false));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 20.0f));
        // Both props are given a 400 tick lifetime, a little above the 390 tick cap in tick, so
        // they outlast the orbit and are removed there on finishing.
        SpellVisualProp pole = SpellVisualProp.spawn(level, center.m_82520_(0, 1.0, 0),
                v, "poleVisual", "minecraft:end_rod", 400);
        SpellVisualProp ball = SpellVisualProp.spawn(level, center.m_82520_(0, 1.2, 0),
                v, "mainVisual", "minecraft:magma_block", 400);
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.chain.place", 1.2f, 0.7f);
        // Starts the orbit at angle 0 with the full rope length; hitAt is shared by every later
        // tick to debounce hits.
        tick(level, caster, v, pole, ball, center, 0.0, v.getFloat("ropeLength", 6.0f), new HashMap<>(), 0);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      SpellVisualProp pole, SpellVisualProp ball, Vec3 center,
                      double angle, double radius, Map<UUID, Integer> hitAt, int tick) {
        String school = v.getString("school", "irons_spellbooks:evocation");
        // Ends when the rope is wound to 0.8 or less, or after 390 ticks if winding is slow or
        // windPerLap is zero or negative.
        if (radius <= 0.8 || tick > 390) {
            // The rope is fully wound in (or time ran out) — detonate at the pole.
            ball.m_146870_();
            pole.m_146870_();
            SpellFx.explode(level, caster, v, center.m_82520_(0, 1.0, 0), 2.5,
                    v.getFloat("finalDamage", 12.0f), school, 1.0);
            return;
        }
        Vec3 hand = center.m_82520_(0, 2.2, 0);
        // The ball hangs lower as the rope grows; at radius 6 it sits 1.2 below the hand point.
        Vec3 pos = hand.m_82520_(Math.cos(angle) * radius, -0.6 - radius * 0.1, Math.sin(angle) * radius);
        // The facing passed is the tangent of the circle, the direction the ball is travelling.
        ball.place(pos, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));

        ParticleOptions rope = SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        if (tick % 2 == 0) {
            // Particle count scales with rope length, at least 3.
            SpellMakerUtil.spawnParticleLine(level, rope, hand, pos, Math.max(3, (int) radius));
        }
        // Hit debounce: without it a ball sweeping through a mob would hit it every tick.
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, pos, 1.3)) {
            Integer last = hitAt.get(e.m_20148_());
            // A given entity can be hit at most once every 12 ticks.
            if (last != null && tick - last < 12) continue;
            hitAt.put(e.m_20148_(), tick);
            // Clearing the invulnerability timer lets this hit land even just after other damage.
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("hitDamage", 6.0f), school, v);
            Vec3 push = e.m_20182_().m_82546_(center);
            // Knockback points horizontally away from the pole; a mob right on the pole axis gets
            // only the upward push.
            Vec3 flat = push.m_165925_() > 1.0e-4 ? new Vec3(push.f_82479_, 0, push.f_82481_).m_82541_() : Vec3.f_82478_;
            e.m_5997_(flat.f_82479_ * 0.8, 0.3, flat.f_82481_ * 0.8);
            // Marks the entity's motion as changed so the new velocity is sent to clients.
            e.f_19864_ = true;
        }
        // Angular speed keeps the ball's surface speed constant as the rope shortens.
        double omega = v.getFloat("ballSpeed", 0.8f) / Math.max(0.8, radius);
        double nextAngle = angle + omega;
        // One full lap is 2 pi radians, so the radius shrinks by windPerLap per lap; at radius 6
        // and speed 0.8, omega is about 0.133 and the rope loses about 0.021 per tick.
        double nextRadius = radius - v.getFloat("windPerLap", 1.0f) * omega / (Math.PI * 2.0);
        DelayedTaskScheduler.schedule(() ->
                        tick(level, caster, v, pole, ball, center, nextAngle, nextRadius, hitAt, tick + 1),
                1);
    }
}
