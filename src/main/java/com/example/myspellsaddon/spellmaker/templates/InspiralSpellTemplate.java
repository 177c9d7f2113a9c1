/*
 * Orbits two visual bodies around a fixed point near the target, drawing them together, then
 * detonates at that point. cast sets the center 1.5 above a ground point found within range and
 * clamps the merge time. It spawns both props with a lifetime slightly past the merge, then starts
 * tick. tick reschedules itself each tick with an advanced angle and elapsed count. Each call
 * places the bodies and emits trail particles, and on a shrinking interval it damages nearby
 * enemies and drags them inward. Once elapsed reaches mergeTicks, it removes both props, explodes
 * and schedules three expanding rings instead of rescheduling.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Orbital/Remote</b> template: two bodies spiral toward each other, then explode at the center.
 */
public class InspiralSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "inspiral"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Inspiral"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:magma_block", "Body A Visual"),
                ParamDef.itemParam("secondVisual", "minecraft:blue_ice", "Body B Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0f, "Range"),
                ParamDef.floatParam("startSeparation", 7.0f, "Starting Separation"),
                ParamDef.intParam("mergeTicks", 100, "Ticks Until Merge"),
                ParamDef.floatParam("pulseDamage", 2.0f, "Pulse Damage"),
                ParamDef.floatParam("pull", 0.05f, "Inward Drag on Enemies"),
                ParamDef.floatParam("mergeDamage", 24.0f, "Merge Damage"),
                ParamDef.floatParam("mergeRadius", 5.0f, "Merge Radius")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 24f)).m_82520_(0, 1.5, 0);
        // Floored at 10, so t = elapsed / mergeTicks never divides by zero and the orbit lasts at
        // least 10 ticks.
        int mergeTicks = Math.max(10, params.getInt("mergeTicks", 100));

        // A prop lifetime of mergeTicks + 5 outlives the merge tick, so both props still exist
        // when the merge removes them.
        tick(level, caster, params,
                SpellVisualProp.spawn(level, center, params, "mainVisual", "minecraft:magma_block", mergeTicks + 5),
                SpellVisualProp.spawn(level, center, params, "secondVisual", "minecraft:blue_ice", mergeTicks + 5),
                center, 0.0, 0, mergeTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp propA, SpellVisualProp propB,
                      Vec3 center, double angle, int elapsed, int mergeTicks) {
        String school = params.getString("school", "irons_spellbooks:ender");
        // This branch returns without rescheduling, which ends the tick chain.
        if (elapsed >= mergeTicks) {
            // Merge: remove the two bodies and detonate.
            propA.m_146870_();
            propB.m_146870_();
            float mergeRadius = params.getFloat("mergeRadius", 5.0f);
            SpellFx.explode(level, caster, params, center, mergeRadius, params.getFloat("mergeDamage", 24.0f), school, 1.2);
            // Expanding particle rings after the merge.
            for (int ring = 1; ring <= 3; ring++) {
                // The ring radii are 1/3, 2/3 and the full mergeRadius, scheduled 2, 4 and 6 ticks
                // later, so the ring grows outward. They are drawn 1.3 below the raised center.
                final double radius = mergeRadius * ring / 3.0;
                DelayedTaskScheduler.schedule(
                        () -> SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123810_, center.m_82492_(0, 1.3, 0), radius, 32),
                        ring * 2);
            }
            return;
        }

        // Body separation decays from startSeparation to 0 following a curve, and speed ramps toward
        // the end — revolutions accelerate.
        double t = (double) elapsed / mergeTicks;
        // The value is half the gap between the bodies, because each body sits at plus or minus
        // offset. With startSeparation 7, it is 3.5 at t = 0 and 7 * 0.5^0.6 / 2 ≈ 2.31 at t =
        // 0.5, reaching 0 only at the merge.
        double separation = params.getFloat("startSeparation", 7.0f) * Math.pow(1.0 - t, 0.6) / 2.0;
        // The angle advances 0.08 rad per tick at the start, 0.23 at t = 0.5, and nearly 0.68 just
        // before the merge.
        double step = 0.08 + 0.6 * t * t;
        double nextAngle = angle + step;

        // The offset uses the current angle; nextAngle is carried only to the next call.
        Vec3 offset = new Vec3(Math.cos(angle) * separation, 0, Math.sin(angle) * separation);
        // The two bodies face opposite tangents of the orbit.
        propA.place(center.m_82549_(offset), new Vec3(-offset.f_82481_, 0, offset.f_82479_));
        propB.place(center.m_82546_(offset), new Vec3(offset.f_82481_, 0, -offset.f_82479_));

        // One trail particle marks each body at the center's height.
        SpellParticles.send(level, ParticleTypes.f_123810_, center.f_82479_ + offset.f_82479_, center.f_82480_, center.f_82481_ + offset.f_82481_, 1, 0, 0, 0, 0);
        SpellParticles.send(level, ParticleTypes.f_123810_, center.f_82479_ - offset.f_82479_, center.f_82480_, center.f_82481_ - offset.f_82481_, 1, 0, 0, 0, 0);

        // Body collision: periodic iframe reset + pulse damage for enemies within radius, plus pull toward the center.
        int hitInterval = Math.max(2, (int) (20 * (1.0 - t)));
        // elapsed 0 passes this test, so the first pulse fires on the cast tick.
        if (elapsed % hitInterval == 0) {
            // The search radius is separation + 2, so it shrinks as the bodies close in.
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, center, separation + 2.0)) {
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("pulseDamage", 2.0f), school, params);
                Vec3 toCenter = center.m_82546_(victim.m_20182_());
                // Skips the drag for victims already very close to the center, which also avoids
                // normalizing a near-zero vector.
                if (toCenter.m_165925_() > 0.25) {
                    // The pull strength is scaled by hitInterval so the drag per tick stays about
                    // the same as pulses become more frequent. For example, 0.05 × 20 = 1.0 early
                    // on and 0.05 × 2 = 0.1 near the end.
                    Vec3 pull = new Vec3(toCenter.f_82479_, 0, toCenter.f_82481_).m_82541_().m_82490_(params.getFloat("pull", 0.05f) * hitInterval);
                    victim.m_5997_(pull.f_82479_, 0, pull.f_82481_);
                    victim.f_19864_ = true;
                }
            }
            // The pitch rises with t, from 0.8 at the start toward 1.8 at the merge.
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.ambient", 0.6f, 0.8f + (float) t);
        }

        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, propA, propB, center, nextAngle, elapsed + 1, mergeTicks), 1);
    }
}
