/*
 * Casts a timed laser that re-reads the caster's facing every tick, traces a main beam from the
 * eye to the first block collider within mainRange, and lays horizontal ribs across it every
 * ribSpacing blocks. Particles are drawn on every tick, but damage lands only on ticks that are a
 * multiple of damageIntervalTicks. cast starts the loop at tick 0, and tick reschedules itself one
 * tick later until holdTicks is reached or the caster's m_6084_ check fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Laser at center + perpendicular ribs along the beam at intervals. */
public class RefractionSplitterSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the ribs drawn per tick; without it, a 24-block beam at the 0.5 spacing floor would
     * give 48 ribs.
     */
    private static final int MAX_RIBS = 24;

    @Override public String id() { return "refraction_splitter"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Refraction Splitter"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("mainParticle", "minecraft:end_rod", "Main Beam Particle"),
                ParamDef.particleParam("ribParticle", "minecraft:electric_spark", "Rib Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("mainRange", 24f, "Main Beam Range"),
                ParamDef.floatParam("mainThickness", 0.6f, "Main Beam Collision Thickness"),
                ParamDef.floatParam("mainDamage", 6f, "Main Beam Damage Per Tick"),
                ParamDef.floatParam("ribSpacing", 3f, "Blocks Between Ribs"),
                ParamDef.floatParam("ribLength", 4f, "Rib Length Each Side"),
                ParamDef.floatParam("ribThickness", 0.4f, "Rib Collision Thickness"),
                ParamDef.floatParam("ribDamage", 4f, "Rib Damage Per Tick"),
                ParamDef.intParam("holdTicks", 14, "How Long the Structure Holds"),
                ParamDef.intParam("damageIntervalTicks", 4, "Damage Interval"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the override reports that it handled the cast, no beam loop is started.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Clamped to at least 1, so a zero or negative setting still runs one tick.
        int holdTicks = Math.max(1, params.getInt("holdTicks", 14));

        tick(level, caster, params, 0, holdTicks);
    }

    /**
     * i is the tick index counted from 0 and maxTicks is exclusive, so holdTicks 14 runs ticks 0
     * through 13. Parameters and the caster's facing are read again on every call, so the beam
     * follows wherever the caster looks.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, int i, int maxTicks) {
        if (!caster.m_6084_() || i >= maxTicks) return;
        float mainRange = p.getFloat("mainRange", 24f);
        float mainThickness = p.getFloat("mainThickness", 0.6f);
        float mainDamage = p.getFloat("mainDamage", 6f);
        // Floored at half a block, so ribs never crowd closer than that.
        float ribSpacing = Math.max(0.5f, p.getFloat("ribSpacing", 3f));
        float ribLength = p.getFloat("ribLength", 4f);
        float ribThickness = p.getFloat("ribThickness", 0.4f);
        float ribDamage = p.getFloat("ribDamage", 4f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions mainParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("mainParticle", "minecraft:end_rod"));
        ParticleOptions ribParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("ribParticle", "minecraft:electric_spark"));
        // Clamped to 1 so the modulo below never divides by zero.
        int damageInterval = Math.max(1, p.getInt("damageIntervalTicks", 4));

        // With interval 4 and 14 held ticks, damage lands on ticks 0, 4, 8 and 12 only; the other
        // ticks just draw particles.
        boolean applyDamageThisTick = (i % damageInterval == 0);
        Vec3 dir = caster.m_20154_().m_82541_();
        // Dropping the vertical component keeps the rib axis level even when the caster looks up
        // or down.
        Vec3 horizontal = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // Looking almost straight up or down leaves nearly no horizontal part, so a fixed axis is
        // used in its place.
        if (horizontal.m_82556_() < 1.0e-4) horizontal = new Vec3(0, 0, 1);
        // (-z, 0, x) is perpendicular to the level direction; facing (1, 0, 0) gives a rib axis of
        // (0, 0, 1).
        horizontal = horizontal.m_82541_();
        // Right vector for rib placement
        Vec3 right = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);

        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(dir.m_82490_(mainRange));
        // The trace checks block colliders only and ignores fluids; any result other than MISS
        // cuts the beam, and with it the rib count, short at the hit point.
        var hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_();
        // len sets both the main beam's particle count and how many ribs fit.
        double len = eye.m_82554_(end);

        // One set is shared by the main beam and all ribs, so an entity touched by several
        // segments takes damage once per damage tick, from whichever segment reached it first. The
        // hurt cooldown is cleared before each hit, so hits closer together than it still land.
        Set<LivingEntity> hitThisTick = new HashSet<>();
        // Main beam
        if (mainParticle != null) {
            // The visible line starts at the cast origin while collision starts at the eye; it
            // uses at least 10 particles, about 3 per block, so a 24-block beam gets 72.
            SpellMakerUtil.spawnParticleLine(level, mainParticle, SpellMakerUtil.castOrigin(caster), end,
                    Math.max(10, (int) (len * 3)));
        }
        if (applyDamageThisTick) {
            for (LivingEntity hit2 : SpellMakerUtil.gatherAlongLine(level, eye, end, caster, mainThickness)) {
                if (!hitThisTick.add(hit2)) continue;
                hit2.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit2, mainDamage, school, p);
            }
        }

        // Ribs
        int ribCount = Math.min(MAX_RIBS, (int) (len / ribSpacing));
        // Ribs sit at r * ribSpacing along the full 3D beam direction, never at the eye itself: a
        // 24-block beam with spacing 3 gets eight ribs, at 3, 6, up to 24.
        for (int r = 1; r <= ribCount; r++) {
            double along = r * ribSpacing;
            Vec3 center = eye.m_82549_(dir.m_82490_(along));
            // Each rib reaches ribLength to both sides of its center, so the default 4 gives an
            // 8-block rib drawn with max(6, 16) = 16 particles.
            Vec3 a = center.m_82546_(right.m_82490_(ribLength));
            Vec3 b = center.m_82549_(right.m_82490_(ribLength));
            if (ribParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, ribParticle, a, b, Math.max(6, (int) (ribLength * 4)));
            }
            // Rib particles are drawn on every tick; only damage is gated by the interval.
            if (!applyDamageThisTick) continue;
            for (LivingEntity hit2 : SpellMakerUtil.gatherAlongLine(level, a, b, caster, ribThickness)) {
                if (!hitThisTick.add(hit2)) continue;
                hit2.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit2, ribDamage, school, p);
            }
        }

        // Re-enters one tick later with the next index; the loop ends only through the check at
        // the top of tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, i + 1, maxTicks), 1);
    }
}
