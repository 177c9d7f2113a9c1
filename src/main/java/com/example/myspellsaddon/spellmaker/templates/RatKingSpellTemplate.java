/*
 * Runs a rat swarm as a per-tick simulation. cast spawns the starting rats in a ring around the
 * caster and runs tick 0 at once; tick then reschedules itself each tick through
 * DelayedTaskScheduler. When the lifetime passes or the caster fails m_6084_, every prop is
 * removed with a puff. Each tick, every rat circles the caster if no enemy is near it, steps
 * toward its nearest enemy, or bites when in reach and off cooldown. The shared rats list and the
 * mutable Rat objects carry the swarm between ticks.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a swarm of rats that hunt nearby enemies, bite them and may breed on each bite.
 */
public class RatKingSpellTemplate implements SpellMakerTemplate {
    /**
     * pos is the simulated position that step updates, and prop is the visual moved to match it.
     * nextBite is the first tick the rat may bite again; it starts at 0, so a rat may bite on its
     * first contact.
     */
    private static final class Rat {
        Vec3 pos;
        final SpellVisualProp prop;
        int nextBite;

        Rat(Vec3 pos, SpellVisualProp prop) { this.pos = pos; this.prop = prop; }
    }

    @Override public String id() { return "rat_king"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Rat King"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:rabbit_hide", "Rat Visual"),
                ParamDef.particleParam("particle", "minecraft:damage_indicator", "Bite Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("startRats", 3, "Starting Rats"),
                ParamDef.intParam("maxRats", 16, "Max Rats"),
                ParamDef.floatParam("breedChance", 50f, "Breed Chance per Bite (%)"),
                ParamDef.floatParam("speed", 0.35f, "Rat Speed (blocks/tick)"),
                ParamDef.floatParam("huntRange", 16f, "Hunt Range"),
                ParamDef.floatParam("biteDamage", 2f, "Bite Damage"),
                ParamDef.intParam("biteCooldown", 15, "Ticks Between Bites (per rat)"),
                ParamDef.intParam("lifetimeTicks", 240, "Swarm Lifetime (ticks)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;
        // Lifetime is floored at 20 ticks; props get lifetime + 5, a margin past the final
        // simulated tick.
        int lifetime = Math.max(20, p.getInt("lifetimeTicks", 240));
        List<Rat> rats = new ArrayList<>();
        // Clamped to 1..10 rats, spaced evenly on a 0.8-block ring: three rats sit at 0, 120 and
        // 240 degrees.
        int start = Math.max(1, Math.min(10, p.getInt("startRats", 3)));
        for (int i = 0; i < start; i++) {
            double a = Math.PI * 2.0 * i / start;
            Vec3 pos = SpellMakerUtil.groundSnap(level, entity, entity.m_20182_().m_82520_(Math.cos(a) * 0.8, 0.0, Math.sin(a) * 0.8));
            rats.add(new Rat(pos, SpellVisualProp.spawn(level, pos, p, "mainVisual", "minecraft:rabbit_hide", lifetime + 5)));
        }
        SpellMakerUtil.playSoundId(level, entity.m_20182_(), "minecraft:entity.silverfish.ambient", 1.5f, 0.8f);
        tick(level, entity, p, rats, 0, lifetime);
    }

    private void tick(ServerLevel level, LivingEntity entity, ParamValues p, List<Rat> rats, int tick, int last) {
        // tick runs through 0..last inclusive before cleanup, or stops early once the caster fails
        // m_6084_.
        if (tick > last || !entity.m_6084_()) {
            for (Rat rat : rats) {
                rat.prop.m_146870_();
                SpellParticles.send(level, ParticleTypes.f_123759_, rat.pos.f_82479_, rat.pos.f_82480_ + 0.2, rat.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            }
            return;
        }
        double speed = Math.max(0.05, p.getFloat("speed", 0.35f));
        String school = p.getString("school", "irons_spellbooks:blood");
        // Capped to 1..40; the cap counts existing rats plus those born earlier in this tick.
        int max = Math.max(1, Math.min(40, p.getInt("maxRats", 16)));
        List<Rat> born = new ArrayList<>();
        for (Rat rat : rats) {
            // Each rat searches around its own position and picks its own nearest enemy, so one
            // swarm can chase several targets.
            LivingEntity target = DrawnSpellUtil.enemiesNear(level, entity, rat.pos, p.getFloat("huntRange", 16f)).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20238_(rat.pos))).orElse(null);
            if (target == null) {
                // With no target, the rat heads for a point on a 1.5-block circle around the
                // caster at 60% speed. The phase is offset by the rat's list index, so idle rats
                // spread around the circle.
                step(level, entity, rat, entity.m_20182_().m_82520_(Math.cos(tick * 0.1 + rats.indexOf(rat)) * 1.5, 0.0,
                        Math.sin(tick * 0.1 + rats.indexOf(rat)) * 1.5), speed * 0.6);
                continue;
            }
            // Bite reach is half of m_20205_ plus 0.9 blocks; out of reach, the rat steps toward
            // the target instead.
            if (rat.pos.m_82554_(target.m_20182_()) <= target.m_20205_() * 0.5 + 0.9) {
                if (tick >= rat.nextBite) {
                    // Each rat keeps its own cooldown, floored at 1 tick.
                    rat.nextBite = tick + Math.max(1, p.getInt("biteCooldown", 15));
                    // Clears the hurt cooldown, as in the combo template, so bites from several
                    // rats close together all land.
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, entity, entity, target, p.getFloat("biteDamage", 2f), school, p);
                    SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 0.4, target.m_20189_(), p,
                            SpellFx.particle(p, "particle", "minecraft:damage_indicator", ParticleTypes.f_123798_));
                    SpellMakerUtil.playSoundId(level, rat.pos, "minecraft:entity.silverfish.hurt", 0.8f, 1.3f);
                    // A rat breeds only while there is room under max and the random draw, scaled
                    // by 100, falls below breedChance, matching its percent label.
                    if (rats.size() + born.size() < max && level.f_46441_.m_188501_() * 100f < p.getFloat("breedChance", 50f)) {
                        Vec3 baby = rat.pos.m_82520_(level.f_46441_.m_188500_() - 0.5, 0.0, level.f_46441_.m_188500_() - 0.5);
                        // Newborns get the remaining span plus the same 5-tick margin. They are
                        // appended after the loop, so the list is not changed mid-iteration and
                        // they first act next tick.
                        born.add(new Rat(baby, SpellVisualProp.spawn(level, baby, p, "mainVisual", "minecraft:rabbit_hide", last - tick + 5)));
                        SpellParticles.send(level, ParticleTypes.f_123750_, baby.f_82479_, baby.f_82480_ + 0.4, baby.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                }
            } else {
                step(level, entity, rat, target.m_20182_(), speed);
            }
        }
        rats.addAll(born);
        // Every 20 ticks a step sound plays, 0.05 louder per rat: 16 rats give volume 1.4.
        if (tick % 20 == 0) SpellMakerUtil.playSoundId(level, entity.m_20182_(), "minecraft:entity.silverfish.step", 0.6f + rats.size() * 0.05f, 1.2f);
        // The same list is passed on, so rats and newborns persist into the next tick.
        DelayedTaskScheduler.schedule(() -> tick(level, entity, p, rats, tick + 1, last), 1);
    }

    private static void step(ServerLevel level, LivingEntity entity, Rat rat, Vec3 target, double speed) {
        // Flattened to the horizontal, so height differences do not affect direction or the stop
        // check.
        Vec3 toward = new Vec3(target.f_82479_ - rat.pos.f_82479_, 0.0, target.f_82481_ - rat.pos.f_82481_);
        // When nearly on top of the target, the rat and its prop stay where they are.
        if (toward.m_82556_() < 1.0E-4) return;
        Vec3 dir = toward.m_82541_();
        // (-z, x) turns dir a quarter turn in the horizontal plane; scaling it by a random amount
        // makes the path weave side to side.
        Vec3 jitter = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_).m_82490_((level.f_46441_.m_188500_() - 0.5) * 0.6);
        Vec3 next = SpellMakerUtil.groundSnap(level, entity, rat.pos.m_82549_(dir.m_82549_(jitter).m_82541_().m_82490_(speed)));
        // The prop sits 0.1 above the snapped position and faces dir; pos is updated afterwards so
        // the next step starts from here.
        rat.prop.place(next.m_82520_(0.0, 0.1, 0.0), dir);
        rat.pos = next;
    }
}
