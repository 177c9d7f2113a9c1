/*
 * Throws tar blobs that each become a ground patch, then runs a once-per-tick loop over the
 * patches until every one has detonated. The patch list is shared by all stages: landing callbacks
 * append to it, tick reads it to slow entities and to detect a triggering entity, and ignite marks
 * patches burnt and schedules chained ignitions of neighbours. The burnt flag lets several sources
 * target the same patch while it explodes only once.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Tar Barrage — lobs sticky tar blobs that scatter around a point near the enemy. Each landed
 * blob leaves a tar patch (its own block prop) that slows non-allies standing in it. A burning
 * entity in a patch ignites it; each ignition blasts the area and jumps the flame to intact
 * patches within {@code chainRange}. When the duration runs out, all remaining patches ignite.
 */
public class TarBarrageSpellTemplate implements SpellMakerTemplate {

    /** One live tar patch: where it sits and its prop (kept so it can be destroyed on ignition). */
    private static final class Patch {
        /**
         * burnt starts false and is set only by ignite. pos is the landing point and prop is the
         * visual that is removed on ignition.
         */
        final Vec3 pos; final SpellVisualProp prop; boolean burnt;
        Patch(Vec3 pos, SpellVisualProp prop) { this.pos = pos; this.prop = prop; }
    }

    @Override public String id() { return "tar_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Tar Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:coal_block", "Tar Visual"),
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Tar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.intParam("blobs", 6, "Tar Blobs"),
                ParamDef.floatParam("scatter", 4f, "Scatter Radius"),
                ParamDef.floatParam("patchRadius", 1.6f, "Patch Radius"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("blastDamage", 8f, "Ignition Blast Damage"),
                ParamDef.floatParam("blastRadius", 3f, "Ignition Blast Radius"),
                ParamDef.floatParam("chainRange", 4.5f, "Flame Jump Range")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 24f));
        // blobs is clamped to 1..16, duration to at least 20 ticks and scatter to at least 0. tick
        // repeats the blobs clamp so it knows how many patches to wait for.
        int blobs = Math.max(1, Math.min(16, v.getInt("blobs", 6)));
        int duration = Math.max(20, v.getInt("durationTicks", 200));
        double scatter = Math.max(0, v.getFloat("scatter", 4f));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        List<Patch> patches = new ArrayList<>();

        for (int i = 0; i < blobs; i++) {
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // Blob 0 gets rad 0 and so always targets center itself before groundSnap. The other
            // blobs get rad = sqrt(draw) * scatter.
            double rad = (i == 0) ? 0 : Math.sqrt(level.f_46441_.m_188500_()) * scatter;
            Vec3 land = SpellMakerUtil.groundSnap(level, caster,
                    center.m_82520_(Math.cos(ang) * rad, 0, Math.sin(ang) * rad));
            // Every prop starts at origin and is spawned with duration + 40, which is longer than
            // the tick loop's timeout.
            SpellVisualProp prop = SpellVisualProp.spawn(level, origin, v, "mainVisual",
                    "minecraft:coal_block", duration + 40);
            // Flights are staggered by the 10 + i * 2 argument (10 for blob 0, 20 for blob 5). A
            // Patch is added only in the landing callback, so patches may still be growing while
            // the tick loop runs.
            SpellFx.arc(level, null, origin, land, 10 + i * 2, 3.0,
                    (pos, tick) -> prop.place(pos, null), (at) -> {
                prop.place(at.m_82520_(0, 0.05, 0), null);
                patches.add(new Patch(at, prop));
                SpellParticles.send(level, ParticleTypes.f_123765_,
                        at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 8, 0.5, 0, 0.5, 0.02);
                SpellMakerUtil.playSoundId(level, at, "minecraft:block.honey_block.place", 1f, 0.6f);
            });
        }
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.slime.squish", 1f, 0.5f);
        // The loop starts 12 ticks later with elapsed 0, and each call passes elapsed + 1 to the
        // next.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, patches, 0, duration), 12);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      List<Patch> patches, int elapsed, int duration) {
        // patchRadius is read again on every call and floored at 0.5.
        double patchRadius = Math.max(0.5, v.getFloat("patchRadius", 1.6f));
        if (elapsed >= duration) { // timed out — ignite everything left
            // All remaining patches ignite in the same call. The chain ignitions they schedule
            // later find those patches burnt and return.
            for (Patch p : patches) ignite(level, caster, v, patches, p);
            return;
        }
        ParticleOptions drip = SpellFx.particle(v, "particle", "minecraft:squid_ink", ParticleTypes.f_123765_);
        for (Patch p : new ArrayList<>(patches)) {
            if (p.burnt) continue;
            boolean tripped = false;
            // Entities are gathered around a point 0.5 above the patch, and null is passed where
            // other call sites pass the caster.
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, p.pos.m_82520_(0, 0.5, 0),
                    patchRadius, null)) {
                // The trigger check comes before the ally check, so an ally meeting t.m_6060_()
                // still ignites the patch, while only non-allies get the effect and the snag.
                if (t.m_6060_()) tripped = true;
                if (DrawnSpellUtil.isAlly(caster, t)) continue;
                // The effect lasts 10 ticks at amplifier 3 with its ambient and visible flags off.
                // It is reapplied on each tick, so it holds only while the entity stays in the
                // patch.
                t.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 10, 3, false, false), caster);
                // Snagged in the tar.
                if (t.m_20184_().f_82480_ > 0) {
                    // Motion whose middle component is positive is scaled by (1, 0, 1), which
                    // zeroes that component; other motion is left unchanged.
                    t.m_20256_(t.m_20184_().m_82542_(1, 0, 1));
                    t.f_19864_ = true;
                }
            }
            if (tripped) {
                ignite(level, caster, v, patches, p);
                continue;
            }
            // Drip particles appear on elapsed 0, 8, 16 and so on, and only for patches that did
            // not trip this tick.
            if (elapsed % 8 == 0) {
                SpellParticles.send(level, drip, p.pos.f_82479_, p.pos.f_82480_ + 0.1, p.pos.f_82481_,
                        2, patchRadius * 0.4, 0, patchRadius * 0.4, 0);
            }
        }
        // The count check keeps the loop running until every blob has landed, since allMatch on
        // an empty or partial list can be true while blobs are still in flight.
        boolean allBurnt = patches.stream().allMatch(pp -> pp.burnt)
                && patches.size() >= Math.max(1, Math.min(16, v.getInt("blobs", 6)));
        if (allBurnt) return;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, patches, elapsed + 1, duration), 1);
    }

    /** Detonate one patch and jump the flame to any other intact patch within chainRange. */
    private void ignite(ServerLevel level, LivingEntity caster, ParamValues v,
                        List<Patch> patches, Patch patch) {
        // The burnt check turns repeat calls into no-ops. This matters because a patch can be
        // scheduled by several neighbours as well as by the timeout sweep.
        if (patch.burnt) return;
        patch.burnt = true;
        patch.prop.m_146870_();
        String school = v.getString("school", "irons_spellbooks:fire");
        float blastDamage = v.getFloat("blastDamage", 8f);
        // blastRadius is floored at 1. Each entity that SpellFx.explode returns receives
        // m_20254_(5).
        float blastRadius = Math.max(1f, v.getFloat("blastRadius", 3f));
        for (LivingEntity t : SpellFx.explode(level, caster, v, patch.pos, blastRadius,
                blastDamage, school, 0.3)) {
            t.m_20254_(5);
        }
        SpellParticles.send(level, ParticleTypes.f_123744_,
                patch.pos.f_82479_, patch.pos.f_82480_ + 0.3, patch.pos.f_82481_, 25, 1, 0.4, 1, 0.05);
        SpellMakerUtil.playSoundId(level, patch.pos, "minecraft:item.firecharge.use", 1.2f, 0.8f);

        // Chaining example with chainRange 4.5 and patches A, B and C, where m_82554_ gives 3 for
        // A–B and for B–C but 6 for A–C: A ignites now, B 4 ticks later, and C 4 ticks after B,
        // reached only through B. Every unburnt neighbour in range is scheduled even if it is
        // already pending, and the burnt check absorbs the duplicates.
        double chainRange = Math.max(0.5, v.getFloat("chainRange", 4.5f));
        for (Patch next : patches) {
            if (next.burnt) continue;
            if (next.pos.m_82554_(patch.pos) > chainRange) continue;
            DelayedTaskScheduler.schedule(() -> ignite(level, caster, v, patches, next), 4);
        }
    }
}
