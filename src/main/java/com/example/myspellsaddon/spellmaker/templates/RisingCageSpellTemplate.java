/*
 * Runs the cage as one self-rescheduling per-tick task. cast picks a centre at the aimed enemy's
 * feet, derives growTicks from maxHeight and growRate, and fixes the end tick. Each tick
 * recomputes bar height and inward curl from the tick count and draws every bar as a particle
 * line. On interval ticks it damages entities along the bars, and once fully grown it pushes
 * entities near the rim back toward the centre. Apart from the values fixed in cast, every
 * parameter is read from vals again on each tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rising Cage: a ring of bars grows straight up around the aimed point. Past
 * {@code domeStartFraction} of the full height the bar tips curl inward toward
 * the centre, closing into a dome. Once fully grown it holds for
 * {@code holdTicks}, pulling anything at the bar line back toward the centre
 * and periodically damaging anything that touches a bar.
 */
public class RisingCageSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rising_cage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Rising Cage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("barParticle", "minecraft:end_rod", "Bar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.floatParam("cageRadius", 3.0f, "Cage Radius"),
                ParamDef.intParam("barCount", 10, "Number of Bars"),
                ParamDef.floatParam("maxHeight", 4.0f, "Full Bar Height"),
                ParamDef.floatParam("growRate", 0.15f, "Height Added Per Tick"),
                ParamDef.floatParam("domeStartFraction", 0.7f, "Height Fraction Where Bars Curl Inward"),
                ParamDef.intParam("holdTicks", 80, "How Long the Sealed Cage Lasts"),
                ParamDef.floatParam("barThickness", 0.4f, "Bar Collision Thickness"),
                ParamDef.floatParam("touchDamage", 3f, "Damage for Touching a Bar"),
                ParamDef.intParam("damageIntervalTicks", 8, "Bar Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues vals) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, vals)) return;

        float aimRange = vals.getFloat("aimRange", 18f);
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, aimRange).m_82520_(0, 0.1, 0);
        // Ticks needed to reach full height: 4.0 / 0.15 = 26.67, rounded up to 27; for this
        // division growRate is floored at 0.02.
        int growTicks = (int) Math.ceil(vals.getFloat("maxHeight", 4.0f) / Math.max(0.02f, vals.getFloat("growRate", 0.15f)));
        int holdTicks = Math.max(1, vals.getInt("holdTicks", 80));

        // Total lifetime is growTicks + holdTicks, counted from 0: with the defaults, 27 + 80 =
        // 107 ticks.
        tick(level, caster, vals, center, 0, growTicks, growTicks + holdTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues vals, Vec3 center, int tickCount, int growTicks, int endTicks) {
        if (!caster.m_6084_() || tickCount >= endTicks) return;

        float radius = vals.getFloat("cageRadius", 3.0f);
        // At least 4 bars are drawn, whatever barCount says.
        int barCount = Math.max(4, vals.getInt("barCount", 10));
        float maxHeight = vals.getFloat("maxHeight", 4.0f);
        float growRate = vals.getFloat("growRate", 0.15f);
        float domeStart = vals.getFloat("domeStartFraction", 0.7f);
        float thickness = vals.getFloat("barThickness", 0.4f);
        float touchDamage = vals.getFloat("touchDamage", 3f);
        int damageInterval = Math.max(1, vals.getInt("damageIntervalTicks", 8));
        String school = vals.getString("school", "irons_spellbooks:evocation");
        ParticleOptions barParticle = SpellMakerUtil.resolveParticle(vals.getResourceLocation("barParticle", "minecraft:end_rod"));

        // Height grows linearly with tickCount and caps at maxHeight: tick 10 at 0.15 per tick
        // gives 1.5.
        float height = Math.min(maxHeight, growRate * tickCount);
        float heightFraction = height / maxHeight;
        // dome goes from 0 to 1 over the top of the growth: with domeStart 0.7, a height fraction
        // of 0.85 gives (0.85-0.7)/0.3 = 0.5, so tips sit at half the radius; at full height dome
        // is 1 and every tip meets over the centre.
        double dome = heightFraction > domeStart ? (heightFraction - domeStart) / (1f - domeStart) : 0;
        boolean full = tickCount >= growTicks;
        // Strikes only on multiples of damageInterval, starting at tick 0; an interval of 8
        // strikes on 0, 8, 16 and so on.
        boolean strikeThisTick = tickCount % damageInterval == 0;

        for (int i = 0; i < barCount; i++) {
            double angle = (Math.PI * 2.0) * i / barCount;
            Vec3 base = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // The base stays on the ring, while the tip is pulled inward by the factor (1 - dome)
            // at the current height.
            Vec3 tip = center.m_82520_(Math.cos(angle) * radius * (1 - dome), height, Math.sin(angle) * radius * (1 - dome));

            if (barParticle != null) {
                // Particle count scales with height, at least 4: height 4 gives 12.
                SpellMakerUtil.spawnParticleLine(level, barParticle, base, tip, Math.max(4, (int) (height * 3)));
            }

            if (strikeThisTick) {
                // There is no per-tick set, so an entity touching several bars on a strike tick is
                // damaged once for each bar it overlaps.
                for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, base, tip, caster, thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, hit, touchDamage, school, vals);
                }
            }
        }

        if (full) {
            // Anyone at or beyond the bar line gets a horizontal nudge back
            // toward the centre, keeping them inside the cage.
            for (LivingEntity trapped : SpellMakerUtil.gatherInRadius(level, center, radius + 1.5f, caster)) {
                double distance = trapped.m_20182_().m_82554_(new Vec3(center.f_82479_, trapped.m_20186_(), center.f_82481_));
                // Only entities within 0.4 of the ring or beyond it are pushed; those well inside
                // are left alone.
                if (distance > radius - 0.4) {
                    Vec3 inward = new Vec3(center.f_82479_ - trapped.m_20185_(), 0, center.f_82481_ - trapped.m_20189_());
                    if (inward.m_82556_() > 1.0E-4) {
                        Vec3 push = inward.m_82541_().m_82490_(0.4);
                        // Horizontal motion becomes 0.4 toward the centre, while the current
                        // vertical component of m_20184_ is kept.
                        trapped.m_20334_(push.f_82479_, trapped.m_20184_().f_82480_, push.f_82481_);
                        trapped.f_19864_ = true;
                    }
                }
            }
        }

        // Continues every tick until the caster check fails or endTicks is reached.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, vals, center, tickCount + 1, growTicks, endTicks), 1);
    }
}
