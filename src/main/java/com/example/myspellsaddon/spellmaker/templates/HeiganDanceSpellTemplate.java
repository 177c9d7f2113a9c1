/*
 * Schedules a boss attack. A row of touching strips is placed around the enemy, and each wave sets
 * up two delayed tasks: a warning particle pass over every strip except the safe one, then,
 * warningTicks later, an eruption that damages and launches living entities in those strips. cast
 * works out everything fixed for the cast (center, axis, strip count and each wave's safe index)
 * and captures it in the lambdas. warn and erupt re-read the size, damage and particle params each
 * time they run, and both rebuild the boxes through stripBox from the same inputs, so the warned
 * and erupting areas match. Once caster.m_6084_() is false, the remaining tasks do nothing.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

/**
 * Heigan's Dance (boss). A field of parallel strips is placed at the enemy; each wave warns on every strip
 * but one, then erupts there, damaging and launching whoever stands on them. The safe strip sweeps from
 * edge to edge and back across the waves.
 */
public class HeiganDanceSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper clamp for the strip count in cast; the lower clamp is 2.
     */
    private static final int MAX_STRIPS = 8;

    @Override
    public String id() { return "heigan_dance"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BOSS; }

    @Override
    public String displayName() { return "Heigan's Dance"; }

    @Override
    public List<ParamDef> params() {
        // Built as an ArrayList because List.of returns an immutable list and the shared parameter
        // groups are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:lava", "Eruption Particle"),
                ParamDef.particleParam("warningParticle", "minecraft:smoke", "Warning Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 14f, "Max Placement Range"),

                ParamDef.intParam("strips", 4, "Strips (2-8)"),
                ParamDef.floatParam("stripWidth", 3f, "Strip Width"),
                ParamDef.floatParam("stripLength", 14f, "Strip Length"),

                ParamDef.intParam("waves", 8, "Eruption Waves"),
                ParamDef.intParam("waveIntervalTicks", 30, "Ticks Between Waves"),
                ParamDef.intParam("warningTicks", 15, "Warning Before Each Eruption (ticks)"),

                ParamDef.floatParam("damage", 8f, "Eruption Damage"),
                ParamDef.floatParam("launchStrength", 0.5f, "Eruption Launch Strength")));

        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:lava"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, it has handled the cast and no strips or
        // waves are scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The field is placed at the enemy's feet within range, snapped to the ground.
        Vec3 center = SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 14f)));
        // toCenter only feeds the axis choice below; when its X and Z parts are equal in size,
        // alongX is false.
        Vec3 toCenter = center.m_82546_(caster.m_20182_());
        // Strips run perpendicular to the dominant horizontal axis between caster and field.
        boolean alongX = Math.abs(toCenter.f_82479_) > Math.abs(toCenter.f_82481_);

        // Clamped to 2..8, so 1 becomes 2 and 12 becomes 8; at least two strips make cycle at
        // least 2.
        int strips = Math.min(MAX_STRIPS, Math.max(2, params.getInt("strips", 4)));
        int waves = Math.max(1, params.getInt("waves", 8));
        int interval = Math.max(1, params.getInt("waveIntervalTicks", 30));
        // Warning is held in 0..interval so a wave erupts no later than the next wave's warning;
        // with interval 30 and warningTicks 50 the eruption comes 30 ticks after its warning, on
        // the same tick as the next warning.
        int warningTicks = Math.max(0, Math.min(interval, params.getInt("warningTicks", 15)));

        for (int i = 0; i < waves; i++) {
            // Alternate the safe strip, sweeping edge to edge.
            int cycle = (strips - 1) * 2;
            // With 4 strips, cycle is 6 and the safe index runs 0,1,2,3,2,1 and then repeats, so 8
            // waves give 0,1,2,3,2,1,0,1; edge strips are safe once per cycle and inner strips
            // twice.
            int phase = i % Math.max(1, cycle);
            int safeIdx = phase < strips ? phase : cycle - phase;

            // Wave i warns at tick i*interval and erupts warningTicks later; with the defaults,
            // wave 2 warns at 60 and erupts at 75.
            int waveStart = i * interval;
            DelayedTaskScheduler.schedule(
                    () -> warn(level, caster, params, center, alongX, strips, safeIdx), waveStart);
            DelayedTaskScheduler.schedule(
                    () -> erupt(level, caster, params, center, alongX, strips, safeIdx), waveStart + warningTicks);
        }
    }

    /** Strip {@code i} of {@code strips}, centered on the row through {@code center} perpendicular to the direction. */
    private static AABB stripBox(Vec3 center, boolean alongX, int strips, int i, float width, float length) {
        // Offsets are centered on zero and spaced one width apart, so strips touch edge to edge: 4
        // strips of width 3 sit at -4.5, -1.5, 1.5 and 4.5 from the center.
        double offset = (i - (strips - 1) / 2.0) * width;
        double halfWidth = width / 2.0;
        double halfLength = length / 2.0;
        if (alongX) {
            // Strips spaced along X; each runs along Z.
            return new AABB(center.f_82479_ + offset - halfWidth, center.f_82480_ - 1,
                    center.f_82481_ - halfLength, center.f_82479_ + offset + halfWidth,
                    center.f_82480_ + 3, center.f_82481_ + halfLength);
        }
        // Otherwise strips are spaced along Z and each runs along X; both branches span from one
        // block below to three above the center height.
        return new AABB(center.f_82479_ - halfLength, center.f_82480_ - 1,
                center.f_82481_ + offset - halfWidth, center.f_82479_ + halfLength,
                center.f_82480_ + 3, center.f_82481_ + offset + halfWidth);
    }

    /**
     * Marks where the coming eruption will land: 12 particles at random points between each warned
     * strip's horizontal bounds, just above center height, using the same width and length params
     * erupt reads.
     */
    private void warn(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                      boolean alongX, int strips, int skipIdx) {
        if (!caster.m_6084_()) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("warningParticle", "minecraft:smoke"));
        // If the warning particle doesn't resolve, the wave shows no warning, but its eruption
        // task still runs.
        if (particle == null) return;
        float stripWidth = params.getFloat("stripWidth", 3f);
        float stripLength = params.getFloat("stripLength", 14f);
        for (int i = 0; i < strips; i++) {
            if (i == skipIdx) continue; // the safe strip shows no warning
            AABB strip = stripBox(center, alongX, strips, i, stripWidth, stripLength);
            for (int n = 0; n < 12; n++) {
                double px = strip.f_82288_ + level.f_46441_.m_188500_() * (strip.f_82291_ - strip.f_82288_);
                double pz = strip.f_82290_ + level.f_46441_.m_188500_() * (strip.f_82293_ - strip.f_82290_);
                SpellParticles.send(level, particle, px, center.f_82480_ + 0.1, pz, 1, 0, 0.05, 0, 0.01);
            }
        }
    }

    /**
     * Hits every living entity other than the caster inside each non-safe strip, then scatters 5
     * particle bursts per strip and plays one sound at the center per wave, whether or not
     * anything was hit.
     */
    private void erupt(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                       boolean alongX, int strips, int skipIdx) {
        if (!caster.m_6084_()) return;
        float stripWidth = params.getFloat("stripWidth", 3f);
        float stripLength = params.getFloat("stripLength", 14f);
        float damage = params.getFloat("damage", 8f);
        float launch = params.getFloat("launchStrength", 0.5f);
        String school = params.getString("school", "irons_spellbooks:nature");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:lava"));

        for (int i = 0; i < strips; i++) {
            if (i == skipIdx) continue;
            AABB strip = stripBox(center, alongX, strips, i, stripWidth, stripLength);
            List<LivingEntity> victims = level.m_6443_(LivingEntity.class, strip,
                    e -> e != caster && e.m_6084_());
            for (LivingEntity victim : victims) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, params);
                // Launch is passed as the vertical argument only, after the damage call, and
                // f_19864_ is then set true on each victim.
                victim.m_5997_(0, launch, 0);
                victim.f_19864_ = true;
            }
            // A null eruption particle skips only the visuals; the damage above still applies.
            if (particle != null) {
                for (int n = 0; n < 5; n++) {
                    double px = strip.f_82288_ + level.f_46441_.m_188500_() * (strip.f_82291_ - strip.f_82288_);
                    double pz = strip.f_82290_ + level.f_46441_.m_188500_() * (strip.f_82293_ - strip.f_82290_);
                    SpellMakerUtil.sendParticleBurst(level, px, center.f_82480_ + 0.2, pz, params, particle);
                }
            }
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.lava.pop", 1.5f, 0.6f);
    }
}
