/*
 * Spawns a visual prop high above and behind a target ground point and moves it down onto the
 * point over diveTicks via SpellFx.travel, drawing a trail each step. When the dive lands, impact
 * explodes at the point and starts ring. ring reschedules itself once per tick, widening by
 * ringRadius / ringTicks per step. It shares one HashSet across all its steps, so the ring damages
 * each enemy at most once per cast. Both impact and every ring step stop when the caster check
 * fails.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Griffon Dive Bomb — a diver appears high above and behind the target (on the caster's side) and
 * swoops down at a steep angle onto it. On impact it hits what it lands on, then a ring bursts
 * outward from the impact point, hitting each entity it reaches once and knocking it away.
 */
public class GriffonDiveBombSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "griffon_dive_bomb"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Griffon Dive Bomb"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:feather", "Diver Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:cloud", "Dive Trail Particle"),
                ParamDef.particleParam("ringParticle", "minecraft:sweep_attack", "Burst Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Target Range"),
                ParamDef.floatParam("diveHeight", 12f, "Dive Start Height"),
                ParamDef.floatParam("diveAngle", 60f, "Dive Angle (degrees below horizontal)"),
                ParamDef.intParam("diveTicks", 12, "Dive Duration (ticks)"),
                ParamDef.floatParam("impactDamage", 10f, "Impact Damage"),
                ParamDef.floatParam("impactRadius", 1.5f, "Impact Radius"),
                ParamDef.floatParam("ringRadius", 6f, "Burst Ring Radius"),
                ParamDef.intParam("ringTicks", 8, "Burst Ring Expansion (ticks)"),
                ParamDef.floatParam("ringDamage", 5f, "Burst Ring Damage"),
                ParamDef.floatParam("ringKnockback", 0.8f, "Burst Ring Knockback")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // If the bound-spell override handles the cast, no diver is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24f));
        // The height is floored at 2. The angle is clamped to 10–89°, so its tangent stays finite
        // and positive in the run-up division below.
        double height = Math.max(2f, p.getFloat("diveHeight", 12f));
        double angle = Math.toRadians(Math.max(10f, Math.min(89f, p.getFloat("diveAngle", 60f))));
        // The horizontal run-up follows from the height and the dive angle: steeper means shorter.
        Vec3 back = new Vec3(caster.m_20185_() - target.f_82479_, 0, caster.m_20189_() - target.f_82481_);
        // backDir points horizontally from the target toward the caster. If the caster stands on
        // the target, it falls back to the reverse of their flat facing.
        Vec3 backDir = back.m_82556_() > 1.0e-4 ? back.m_82541_() : SpellFx.flatForward(caster).m_82490_(-1);
        // The run-up is height / tan(angle). For example, the defaults 12 and 60° give about 6.93
        // blocks back; 89° gives about 0.21, and 10° about 68.
        Vec3 start = target.m_82549_(backDir.m_82490_(height / Math.tan(angle))).m_82520_(0, height, 0);
        int diveTicks = Math.max(1, p.getInt("diveTicks", 12));
        // The prop lives 20 ticks longer than the dive, so it is still present when the travel
        // finishes.
        SpellVisualProp diver = SpellVisualProp.spawn(level, start, p, "mainVisual", "minecraft:feather", diveTicks + 20);
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.phantom.swoop", 1.2f, 0.8f);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(p.getResourceLocation("trailParticle", "minecraft:cloud"));
        // The path ends 0.3 above the ground point, but impact receives the unraised target, so
        // the explosion and ring are centred on the ground.
        SpellFx.travel(level, diver, start, target.m_82520_(0, 0.3, 0), diveTicks,
                (pos, tick) -> {
                    if (trail != null) SpellMakerUtil.spawnParticleLine(level, trail, pos, pos.m_82520_(0, 0.2, 0), 2);
                },
                landed -> impact(level, caster, p, target));
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 at) {
        if (!caster.m_6084_()) return;
        String school = p.getString("school", "irons_spellbooks:evocation");
        SpellFx.explode(level, caster, p, at, Math.max(0.5f, p.getFloat("impactRadius", 1.5f)),
                p.getFloat("impactDamage", 10f), school, 0.4);
        // ringTicks is floored at 1, and each impact gets a fresh hit set.
        ring(level, caster, p, at, 0, Math.max(1, p.getInt("ringTicks", 8)), new HashSet<>());
    }

    /** The burst ring grows a step each tick; entities within one step of its edge are hit. */
    private void ring(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int step, int steps,
                      Set<LivingEntity> hit) {
        if (!caster.m_6084_() || step >= steps) return;
        double full = Math.max(1f, p.getFloat("ringRadius", 6f));
        // The ring covers the band from inner to outer. With radius 6 over 8 steps, step 0 spans
        // 0–0.75 and step 7 spans 5.25–6.
        double inner = full * step / steps;
        double outer = full * (step + 1) / steps;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("ringParticle", "minecraft:sweep_attack"));
        // The particle count scales with the circumference, with a minimum of 8; for example,
        // outer 6 gives 36.
        SpellMakerUtil.spawnParticleRing(level, particle, center.m_82520_(0, 0.3, 0), outer, (int) Math.max(8, outer * 6));
        float damage = p.getFloat("ringDamage", 5f);
        double knockback = Math.max(0f, p.getFloat("ringKnockback", 0.8f));
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, outer + 0.5)) {
            double d = Math.hypot(e.m_20185_() - center.f_82479_, e.m_20189_() - center.f_82481_);
            // The distance is horizontal only. Enemies more than half a block inside the inner
            // edge are skipped before add is attempted, so they are not recorded. add returns
            // false for an enemy already hit, which enforces once per cast.
            if (d < inner - 0.5 || !hit.add(e)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            // The push is the unit horizontal direction away from the centre times knockback, with
            // a fixed 0.3 upward. An enemy within 0.001 of the centre is damaged but not pushed,
            // which avoids dividing by a near-zero distance.
            if (knockback > 0 && d > 1.0e-3) {
                e.m_5997_((e.m_20185_() - center.f_82479_) / d * knockback, 0.3, (e.m_20189_() - center.f_82481_) / d * knockback);
                e.f_19864_ = true;
            }
        }
        // The same hit set is carried to the next step.
        DelayedTaskScheduler.schedule(() -> ring(level, caster, p, center, step + 1, steps, hit), 1);
    }
}
