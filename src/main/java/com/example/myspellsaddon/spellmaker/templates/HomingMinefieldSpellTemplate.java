/*
 * Scatters a set of mine positions around a spot near enemies, arms them after a delay, and then
 * checks every mine once per tick for a living entity inside its trigger box. A triggered mine
 * leaves the watch list and fires its own homing strike. The strike advances through
 * HomingStepUtil once per tick and deals area damage when it arrives. Both the watch loop and each
 * strike reschedule themselves through DelayedTaskScheduler one tick at a time and carry their
 * state in the lambda arguments, so the template holds no per-cast fields.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HomingMinefieldSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "homing_minefield"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Homing Minefield"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("mineParticle", "minecraft:soul_fire_flame", "Dormant Mine Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:flame", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("mineCount", 8, "Mine Count"),
                ParamDef.floatParam("fieldRadius", 9f, "Field Scatter Radius"),
                ParamDef.intParam("armDelayTicks", 10, "Arming Delay"),
                ParamDef.floatParam("triggerRadius", 3.5f, "Per-Mine Trigger Radius"),
                ParamDef.intParam("watchTicks", 200, "How Long Mines Stay Armed"),
                ParamDef.floatParam("strikeSpeed", 2.5f, "Homing Strike Speed (Blocks/Tick)"),
                ParamDef.floatParam("turnStrength", 0.45f, "Turn Strength (0-1)"),
                ParamDef.intParam("maxStrikeTicks", 20, "Max Strike Duration"),
                ParamDef.floatParam("mineDamage", 12f, "Per-Mine Detonation Damage"),
                ParamDef.floatParam("mineRadius", 2.5f, "Detonation Radius")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        var mineParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("mineParticle", "minecraft:soul_fire_flame"));
        var strikeParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("strikeParticle", "minecraft:flame"));

        // The field centre uses a fixed 14-block reach rather than a parameter.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 14f);
        // Clamping to at least one mine also keeps the angle division below from dividing by zero.
        int mineCount = Math.max(1, values.getInt("mineCount", 8));
        double fieldRadius = values.getFloat("fieldRadius", 9f);
        List<Vec3> mines = new ArrayList<>();
        for (int i = 0; i < mineCount; i++) {
            // Mines are spaced evenly around the circle, plus 0.4 times a draw from the level's
            // random source. With 8 mines the base spacing is 2π / 8 ≈ 0.785 radians.
            double angle = i * Math.PI * 2 / mineCount + level.f_46441_.m_188500_() * 0.4;
            // The square root pushes fractional draws toward 1, so mines spread over the disc's
            // area instead of crowding the centre. A draw of 0.25 places a mine at half of
            // fieldRadius.
            double distance = Math.sqrt(level.f_46441_.m_188500_()) * fieldRadius;
            Vec3 minePos = center.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            mines.add(minePos);
            if (mineParticle != null) {
                SpellParticles.send(level, mineParticle, minePos.f_82479_, minePos.f_82480_ + 0.2, minePos.f_82481_, 8, 0.2, 0.1, 0.2, 0.01);
            }
        }
        // The first watch pass runs after the arming delay, which is at least one tick, with its
        // counter starting at 0.
        DelayedTaskScheduler.schedule(() -> watchMines(level, caster, values, mines,
                mineParticle, strikeParticle, 0), Math.max(1, values.getInt("armDelayTicks", 10)));
    }

    private void watchMines(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> mines,
                            ParticleOptions mineParticle,
                            ParticleOptions strikeParticle, int tick) {
        // Watching stops once the caster fails m_6084_ or every mine has fired; strikes already in
        // flight carry on independently.
        if (!caster.m_6084_() || mines.isEmpty()) {
            return;
        }
        double triggerRadius = values.getFloat("triggerRadius", 3.5f);
        List<Vec3> stillSet = new ArrayList<>();
        for (Vec3 minePos : mines) {
            // Dormant mines refresh their particles only on every eighth watch pass.
            if (mineParticle != null && tick % 8 == 0) {
                SpellParticles.send(level, mineParticle, minePos.f_82479_, minePos.f_82480_ + 0.2, minePos.f_82481_, 4, 0.15, 0.1, 0.15, 0.01);
            }
            // The trigger area is an axis-aligned cube of half-width triggerRadius, so its corners
            // reach farther than triggerRadius. Any living entity other than the caster counts,
            // and only the first one the query returns is targeted.
            LivingEntity intruder = level.m_6443_(LivingEntity.class,
                    new AABB(minePos.f_82479_ - triggerRadius, minePos.f_82480_ - triggerRadius, minePos.f_82481_ - triggerRadius,
                            minePos.f_82479_ + triggerRadius, minePos.f_82480_ + triggerRadius, minePos.f_82481_ + triggerRadius),
                    candidate -> candidate != caster && candidate.m_6084_()).stream().findFirst().orElse(null);
            if (intruder != null) {
                Vec3 initialHeading = intruder.m_20182_().m_82520_(0, 1, 0).m_82546_(minePos).m_82541_();
                // Each triggered mine fires one strike on the next tick and is left out of
                // stillSet, so it cannot fire again.
                DelayedTaskScheduler.schedule(() -> homeStrike(level, caster, values, minePos,
                        initialHeading, intruder, strikeParticle, 0), 1);
            } else {
                stillSet.add(minePos);
            }
        }
        // The counter rises by one per pass, so with watchTicks 200 passes run for ticks 0 through
        // 200. A new list of the untriggered mines is passed on rather than editing the old one.
        int watchLimit = Math.max(1, values.getInt("watchTicks", 200));
        if (!stillSet.isEmpty() && tick < watchLimit) {
            DelayedTaskScheduler.schedule(() -> watchMines(level, caster, values, stillSet,
                    mineParticle, strikeParticle, tick + 1), 1);
        }
    }

    private void homeStrike(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 position, Vec3 heading, LivingEntity target,
                            ParticleOptions strikeParticle, int ticks) {
        // If the caster or the target fails m_6084_ mid-flight, the strike ends without damage.
        if (!caster.m_6084_() || !target.m_6084_()) {
            return;
        }
        // Each step moves from the last position along the last heading toward a point one block
        // above the target. The returned position and heading seed the next tick.
        HomingStepUtil.Step step = HomingStepUtil.step(position, heading,
                target.m_20182_().m_82520_(0, 1, 0),
                values.getFloat("strikeSpeed", 2.5f), values.getFloat("turnStrength", 0.45f));
        Vec3 current = step.position;
        if (strikeParticle != null) {
            SpellParticles.send(level, strikeParticle, current.f_82479_, current.f_82480_, current.f_82481_, 10, 0.15, 0.15, 0.15, 0.02);
        }
        // On arrival, a larger particle burst plays and area damage is applied around the strike's
        // current position.
        if (step.arrived) {
            if (strikeParticle != null) {
                SpellParticles.send(level, strikeParticle, current.f_82479_, current.f_82480_, current.f_82481_, 60, 1.0, 1.0, 1.0, 0.08);
            }
            BranchingParticleUtil.damageArea(level, caster, current,
                    values.getFloat("mineRadius", 2.5f),
                    values.getFloat("mineDamage", 12f),
                    values.getString("school", "irons_spellbooks:fire"));
            return;
        }
        // A strike that has not arrived by maxStrikeTicks (at least 1) fizzles without damage.
        // With 20, steps run for ticks 0 through 20.
        if (ticks >= Math.max(1, values.getInt("maxStrikeTicks", 20))) {
            return;
        }
        DelayedTaskScheduler.schedule(() -> homeStrike(level, caster, values, current,
                step.heading, target, strikeParticle, ticks + 1), 1);
    }
}
