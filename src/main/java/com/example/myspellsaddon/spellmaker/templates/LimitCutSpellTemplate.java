/*
 * Defines the "limit_cut" boss spell template. cast shuffles living entities near the caster,
 * takes up to eight as numbered targets, starts a self-rescheduling marker loop (showNumbers), and
 * schedules one resolve per target at increasing delays. The targets list and a path list are
 * shared by all these scheduled calls. resolve nulls out each spent target so the markers drop it,
 * and it appends each cut's end point to the path so the next cut starts there.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Marks up to eight random targets near the caster with numbers; then, one by one, a cut line runs from the previous point
 * to each numbered target, striking that target and damaging everything else the line crosses. */
public class LimitCutSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on numbered targets; clamps the maxTargets param. */
    private static final int MAX_TARGETS = 8;

    @Override public String id() { return "limit_cut"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Limit Cut"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Cut Line Particle"),
                ParamDef.particleParam("numberParticle", "minecraft:glow", "Number Marker Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("searchRadius", 14F, "Radius to Find Targets Around the Caster"),
                ParamDef.intParam("maxTargets", MAX_TARGETS, "Numbered Targets (capped at 8)"),
                ParamDef.intParam("delayTicks", 40, "Delay Before #1 Resolves (ticks)"),
                ParamDef.intParam("stepTicks", 8, "Ticks Between Each Number"),
                ParamDef.floatParam("strikeDamage", 10F, "Damage to the Numbered Target"),
                ParamDef.floatParam("lineDamage", 5F, "Damage to Anything Else the Line Crosses"),
                ParamDef.floatParam("lineWidth", 0.8F, "Cut Line Width")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        List<LivingEntity> pool = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                v.getFloat("searchRadius", 14F), caster);
        // With nobody in range the cast does nothing at all: no markers, no sound.
        if (pool.isEmpty()) return;

        // The shuffle uses a java.util.Random seeded through level.f_46441_, so the chosen targets
        // and their numbering differ from cast to cast.
        Collections.shuffle(pool, new Random(level.f_46441_.m_188505_()));
        // Example: maxTargets 12 with 5 entities found gives min(8, 12) = 8, then min(8, 5) = 5;
        // maxTargets 0 or less becomes 1.
        int n = Math.min(Math.min(MAX_TARGETS, Math.max(1, v.getInt("maxTargets", MAX_TARGETS))), pool.size());
        // The sublist is copied into its own ArrayList because resolve writes nulls into it, and
        // the shuffled pool should not be changed through a view.
        List<LivingEntity> targets = new ArrayList<>(pool.subList(0, n));

        // Both delays are at least 1, which keeps the resolve times strictly increasing; the path
        // depends on cuts running in number order.
        int delay = Math.max(1, v.getInt("delayTicks", 40));
        int step = Math.max(1, v.getInt("stepTicks", 8));

        // Show the number markers until the last cut resolves.
        showNumbers(level, caster, v, targets, 0, delay + step * n);

        List<Vec3> path = new ArrayList<>();
        // The first cut starts 1 block above the caster's position; later cuts start wherever the
        // previous cut ended.
        path.add(caster.m_20182_().m_82520_(0, 1.0, 0));
        for (int i = 0; i < n; i++) {
            final int idx = i;
            // Number i resolves at delay + step × i, so the defaults give 40, 48, 56, …; markers
            // stop at delay + step × n, which is 64 for three targets.
            DelayedTaskScheduler.schedule(() -> resolve(level, caster, v, targets, idx, path), delay + step * i);
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.bell.use", 1f, 1.5f);
    }

    /** Floats a column of marker particles over each target, one per step of its number, repeating every 4 ticks. */
    private void showNumbers(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> targets,
                             int tick, int until) {
        // The loop ends once the caster fails m_6084_ or tick reaches until; tick advances by 4,
        // so with until 64 the last markers are drawn at tick 60.
        if (!caster.m_6084_() || tick >= until) return;
        // The particle is resolved again on every repetition; if it resolves to null, nothing is
        // drawn, but the loop still reschedules.
        ParticleOptions mark = SpellMakerUtil.resolveParticle(v.getResourceLocation("numberParticle", "minecraft:glow"));
        if (mark != null) {
            for (int i = 0; i < targets.size(); i++) {
                LivingEntity t = targets.get(i);
                if (t == null || !t.m_6084_()) continue; // already cut
                // Target i (number i + 1) gets i + 1 particles stacked 0.35 apart, starting 0.5
                // above the height taken from the target.
                for (int k = 0; k <= i; k++) {
                    SpellParticles.send(level, mark, t.m_20185_(), t.m_20186_() + t.m_20206_() + 0.5 + k * 0.35, t.m_20189_(),
                            1, 0, 0, 0, 0);
                }
            }
        }
        DelayedTaskScheduler.schedule(() -> showNumbers(level, caster, v, targets, tick + 4, until), 4);
    }

    private void resolve(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> order, int idx, List<Vec3> path) {
        // If the caster fails m_6084_, this number is skipped entirely: the target keeps its
        // marker slot and the path is not extended.
        if (!caster.m_6084_()) return;
        LivingEntity numbered = order.get(idx);
        // Writing null into the shared list makes showNumbers skip this target from now on.
        order.set(idx, null); // that number is now spent

        Vec3 from = path.get(path.size() - 1);
        // A target that fails m_6084_ gives a zero-length cut at the previous point, and that
        // point is added again, so the next cut starts from the same spot.
        Vec3 to = numbered.m_6084_() ? numbered.m_20182_().m_82520_(0, numbered.m_20206_() * 0.5, 0) : from;
        path.add(to);

        String school = v.getString("school", "irons_spellbooks:evocation");
        float lineDmg = v.getFloat("lineDamage", 5F);
        // Everything in the swath gets hit unless it's the numbered target (who takes the strike damage below).
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, from, to, caster, v.getFloat("lineWidth", 0.8F))) {
            // The numbered target is left out of line damage even when alive, so it takes only the
            // strike damage.
            if (e == numbered) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, lineDmg, school, v);
        }
        // The numbered target takes the strike damage.
        if (numbered.m_6084_()) {
            SpellMakerUtil.applyDamage(level, caster, caster, numbered, v.getFloat("strikeDamage", 10F), school, v);
        }

        ParticleOptions cut = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        // Particle count is the from.m_82554_(to) result × 3 with a floor of 6, e.g. 30 for a
        // result of 10 and 6 for a zero-length cut.
        SpellMakerUtil.spawnParticleLine(level, cut, from, to, Math.max(6, (int) (from.m_82554_(to) * 3)));
        if (cut != null) SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_, to.f_82481_, v, cut);
        // Pitch rises 0.1 per number, from 0.8 for #1 to 1.5 for #8.
        SpellMakerUtil.playSoundId(level, to, "minecraft:entity.player.attack.sweep", 1f, 0.8f + idx * 0.1f);
    }
}
