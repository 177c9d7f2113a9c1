/*
 * Runs a swarm of oozes around an enemy's feet that creep together, merge and burst into scaled
 * blasts. cast scatters the oozes in a ring and hands one shared mutable list to oozeTick.
 * oozeTick reschedules itself one tick later until the list empties, the caster check fails or the
 * duration ends. Each pass runs in a fixed order: creep, merge, then explode or damage. explode is
 * called both for oozes that reach explodeSize and for every survivor at timeout.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ooze Merge — a swarm of oozes that creep together and merge.
 *
 * <p>Between 2 and 12 small oozes scatter around the target zone. Every tick
 * each one creeps toward the centroid of the others; whenever two touch, they
 * merge into a single ooze whose size is the sum of both. Once a merged ooze
 * reaches the explode size (or the time runs out) it bursts into an AoE blast
 * scaled by its size. Living targets touching an ooze take contact damage
 * every 10 ticks, scaling with its size.
 */
public class OozeMergeSpellTemplate implements SpellMakerTemplate {

    /** The field never starts with more oozes than this. */
    private static final int MAX_OOZES = 12;

    /**
     * Mutable state for one ooze. Every ooze starts at size 1, and merging is the only thing that
     * grows it.
     */
    private static final class Ooze {
        Vec3 pos;
        int size;
        Ooze(Vec3 pos) { this.pos = pos; this.size = 1; }

        /**
         * Radius grows linearly with size. Size 1 gives 0.95 blocks and size 4 gives 2.0. It
         * drives merge distance, particle spread and the contact-damage reach.
         */
        double radius() { return 0.6 + 0.35 * size; }
    }

    @Override public String id() { return "ooze_merge"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Ooze Merge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:item_slime", "Ooze Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 16.0f, "Max Placement Range"),
                ParamDef.intParam("oozeCount", 5, "Oozes (capped at 12)"),
                ParamDef.floatParam("scatterRadius", 7.0f, "Scatter Radius"),
                ParamDef.floatParam("creepSpeed", 0.06f, "Creep Speed (blocks/tick)"),
                ParamDef.floatParam("contactDamage", 2.0f, "Contact Damage Per Size (every 10 ticks)"),
                ParamDef.intParam("explodeSize", 4, "Size That Makes an Ooze Explode"),
                ParamDef.floatParam("explosionDamagePerSize", 6.0f, "Explosion Damage Per Size"),
                ParamDef.intParam("durationTicks", 300, "Max Duration (ticks)")
        ));
        // The shared DoT, particle-slot and spell-only parameters come after the template's own,
        // so the order of this list is the order the parameters appear in.
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The swarm center is the enemy feet point within range, snapped to the ground.
        Vec3 center = SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 16.0f)));
        // Clamped to 2..12. With fewer than two oozes nothing could merge. An oozeCount of 20
        // gives 12, and 0 gives 2.
        int count = Math.min(MAX_OOZES, Math.max(2, params.getInt("oozeCount", 5)));
        float scatter = params.getFloat("scatterRadius", 7.0f);
        List<Ooze> oozes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each ooze gets its own angular slice plus up to 0.5 rad of jitter from the level's
            // random source. With 5 oozes the slices are about 1.257 rad apart.
            double a = (Math.PI * 2 * i) / count + level.f_46441_.m_188500_() * 0.5;
            // Distance is 0.6 plus 0.4 times a random draw, times scatter. At scatter 7 this keeps
            // each ooze in an outer band of the circle rather than near the center.
            double d = scatter * (0.6 + level.f_46441_.m_188500_() * 0.4);
            oozes.add(new Ooze(SpellMakerUtil.groundSnap(level, caster,
                    center.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d))));
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.slime.squish", 1.2f, 0.6f);
        // Duration is floored at 1 so the first pass cannot already be past the end.
        oozeTick(level, caster, params, oozes, 0, Math.max(1, params.getInt("durationTicks", 300)));
    }

    private void oozeTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          List<Ooze> oozes, int tick, int durationTicks) {
        // Stops without exploding if the caster fails its m_6084_ check. Also stops once every
        // ooze has burst early.
        if (!caster.m_6084_() || oozes.isEmpty()) return;
        // On timeout every survivor explodes at its current size, whatever explodeSize is, and
        // nothing is rescheduled.
        if (tick >= durationTicks) {
            for (Ooze ooze : oozes) explode(level, caster, params, ooze);
            return;
        }
        float creepSpeed = params.getFloat("creepSpeed", 0.06f);

        // Creep toward the centroid of the other oozes (horizontal pull).
        if (oozes.size() > 1) {
            Vec3 centroid = Vec3.f_82478_;
            for (Ooze ooze : oozes) centroid = centroid.m_82549_(ooze.pos);
            for (Ooze ooze : oozes) {
                // The sum of all positions minus this ooze's own, divided by n-1, is the centroid
                // of the others. Oozes at x=0, 4 and 8 pull the one at 0 toward x=6.
                Vec3 toward = centroid.m_82546_(ooze.pos).m_82490_(1.0 / (oozes.size() - 1));
                Vec3 horizontal = new Vec3(toward.f_82479_ - ooze.pos.f_82479_, 0, toward.f_82481_ - ooze.pos.f_82481_);
                // A zero horizontal offset cannot be normalized, so near-zero pulls are skipped.
                if (horizontal.m_82556_() > 1.0E-4) {
                    // The direction is normalized, so each ooze moves exactly creepSpeed blocks
                    // per tick however far apart they are. It is then re-snapped to the ground.
                    ooze.pos = SpellMakerUtil.groundSnap(level, caster,
                            ooze.pos.m_82549_(horizontal.m_82541_().m_82490_(creepSpeed)));
                }
            }
        }

        // Merge touching oozes; the merged one sits at their size-weighted average position.
        for (int i = 0; i < oozes.size(); i++) {
            // j runs downward so removing index j only shifts oozes that were already checked.
            // keep is re-read each step, so it keeps absorbing after it grows.
            for (int j = oozes.size() - 1; j > i; j--) {
                Ooze keep = oozes.get(i);
                Ooze eat = oozes.get(j);
                // Oozes touch when their distance is under 60% of the summed radii. Two size-1
                // oozes merge within 1.14 blocks.
                if (keep.pos.m_82554_(eat.pos) < (keep.radius() + eat.radius()) * 0.6) {
                    // The merged position is size-weighted. A size 3 at x=0 eating a size 1 at x=4
                    // lands at x=1.
                    keep.pos = keep.pos.m_82490_(keep.size).m_82549_(eat.pos.m_82490_(eat.size))
                            .m_82490_(1.0 / (keep.size + eat.size));
                    keep.size += eat.size;
                    oozes.remove(j);
                    // Pitch falls 0.1 per unit of size: 1.0 at size 2, 0.8 at size 4.
                    SpellMakerUtil.playSoundId(level, keep.pos, "minecraft:entity.slime.squish",
                            1.0f, 1.2f - keep.size * 0.1f);
                }
            }
        }

        // Anything big enough bursts now.
        int explodeSize = Math.max(2, params.getInt("explodeSize", 4));
        // Bursting and removal happen in one pass, so exploded oozes neither deal contact damage
        // nor move again.
        oozes.removeIf(ooze -> {
            if (ooze.size >= explodeSize) {
                explode(level, caster, params, ooze);
                return true;
            }
            return false;
        });

        // Particles + contact damage every 10 ticks.
        ParticleOptions pooze = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:item_slime"));
        // Contact damage lands on ticks 0, 10, 20 and so on.
        boolean damageTick = tick % 10 == 0;
        String school = params.getString("school", "irons_spellbooks:nature");
        float contact = params.getFloat("contactDamage", 2.0f);
        for (Ooze ooze : oozes) {
            // Particles go out every other tick, 2 + 2×size per puff, so larger oozes look denser.
            if (pooze != null && tick % 2 == 0) {
                double r = ooze.radius();
                SpellParticles.send(level, pooze, ooze.pos.f_82479_, ooze.pos.f_82480_ + r * 0.5, ooze.pos.f_82481_,
                        2 + ooze.size * 2, r * 0.5, r * 0.4, r * 0.5, 0);
            }
            if (damageTick) {
                // The reach is the ooze radius around a point 0.5 above it. A size-3 ooze at
                // contactDamage 2 deals 6.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level,
                        ooze.pos.m_82520_(0, 0.5, 0), ooze.radius(), caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target,
                            contact * ooze.size, school, params);
                }
            }
        }
        // The same list object is passed on, so merges and removals carry over to the next tick.
        DelayedTaskScheduler.schedule(() -> oozeTick(level, caster, params, oozes, tick + 1, durationTicks), 1);
    }

    private void explode(ServerLevel level, LivingEntity caster, ParamValues params, Ooze ooze) {
        // Blast radius and damage both scale with size. Size 4 gives a 5.5-block radius and 24
        // damage at the default 6 per size.
        double radius = 1.5 + ooze.size * 1.0;
        float damage = params.getFloat("explosionDamagePerSize", 6.0f) * ooze.size;
        String school = params.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, ooze.pos, radius, caster)) {
            // f_19802_ is zeroed on each target just before its hit, which repeats if several
            // oozes burst on it in the same pass.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
        SpellParticles.send(level, ParticleTypes.f_123813_, ooze.pos.f_82479_, ooze.pos.f_82480_ + 0.5,
                ooze.pos.f_82481_, 1 + ooze.size, radius * 0.3, 0.2, radius * 0.3, 0);
        ParticleOptions pooze = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:item_slime"));
        if (pooze != null) SpellMakerUtil.sendParticleBurst(level, ooze.pos.f_82479_, ooze.pos.f_82480_ + 0.5, ooze.pos.f_82481_, params, pooze);
        SpellMakerUtil.playSoundId(level, ooze.pos, "minecraft:entity.generic.explode",
                1.0f + ooze.size * 0.2f, 1.2f);
    }
}
