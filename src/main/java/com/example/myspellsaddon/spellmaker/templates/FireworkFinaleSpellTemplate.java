/*
 * Launches a timed volley of rockets from a ring around the caster, each ending in a damaging
 * burst. cast clamps the rocket count, gathers enemies within the search radius sorted nearest
 * first, then schedules one launch per rocket, three ticks apart. Each launch sends a visual prop
 * up to a high point; a second prop then travels down to a target, picked by the rocket's index,
 * or to a random ground-snapped spot. The target list is built once when the spell is cast and
 * then read by every scheduled rocket.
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

/** A volley of rockets launches in a ring around the caster; each comes down on a nearby enemy (or a random ground spot) and bursts. */
public class FireworkFinaleSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "firework_finale"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Firework Finale"; }

    @Override
    public List<ParamDef> params() {
        // A mutable copy is needed because List.of is immutable and the shared DoT, single
        // firework particle slot and spell-only groups are appended after the seven
        // template-specific definitions.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:firework_rocket", "Rocket Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("rockets", 8, "Rockets"),
                ParamDef.floatParam("searchRadius", 20f, "Target Search Radius"),
                ParamDef.floatParam("launchHeight", 12f, "Launch Height"),
                ParamDef.floatParam("burstRadius", 2.5f, "Burst Radius"),
                ParamDef.floatParam("burstDamage", 6f, "Burst Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:firework"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, no rockets are scheduled at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Clamped to 1..24: 0 becomes 1 and 40 becomes 24. This also keeps the angle division
        // below from dividing by zero.
        int rockets = Math.max(1, Math.min(24, v.getInt("rockets", 8)));
        // Copied into a list this method owns so that it can be sorted in place.
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), v.getFloat("searchRadius", 20f)));
        targets.sort(Comparator.comparingDouble(e -> e.m_20280_(caster))); // nearest first
        String school = v.getString("school", "irons_spellbooks:fire");

        for (int r = 0; r < rockets; r++) {
            // The lambdas need an effectively final copy of the loop counter to pick this rocket's
            // target later.
            final int idx = r;
            // Rockets are evenly spaced around the circle: with 8 rockets the step is π/4, so r =
            // 2 sits at π/2.
            double a = (Math.PI * 2.0) * r / rockets;
            // The launch point sits 1.2 out along this rocket's angle and 0.5 up from the caster's
            // m_20182_.
            Vec3 from = caster.m_20182_().m_82520_(Math.cos(a) * 1.2, 0.5, Math.sin(a) * 1.2);
            // The apex moves 2.0 further out along the same angle and rises by launchHeight plus a
            // random term times 2.0, so rockets peak at slightly different heights.
            Vec3 high = from.m_82520_(Math.cos(a) * 2.0, v.getFloat("launchHeight", 12f) + level.f_46441_.m_188500_() * 2.0, Math.sin(a) * 2.0);
            // The delay is idx * 3 ticks, so with 8 rockets the last one launches 21 ticks after
            // the first.
            DelayedTaskScheduler.schedule(() -> {
                SpellVisualProp ent = SpellVisualProp.spawn(level, from, v, "mainVisual", "minecraft:firework_rocket", 80);
                SpellMakerUtil.playSoundId(level, from, "minecraft:entity.firework_rocket.launch", 1.0f, 1.0f);
                // The ascent leaves one particle at each travelled point, and its completion
                // callback receives the apex as airTop.
                SpellFx.travel(level, ent, from, high, 12, (p, i) ->
                        SpellParticles.send(level, ParticleTypes.f_123815_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0),
                        airTop -> {
                            // With targets, idx % size cycles through them nearest first: 8
                            // rockets on 3 targets aim at 0,1,2,0,1,2,0,1, using each target's
                            // position at descent time plus 0.5. Without targets, airTop is
                            // shifted by up to ±6 sideways and 8 down, then ground-snapped.
                            Vec3 landing = targets.isEmpty()
                                    ? SpellMakerUtil.groundSnap(level, caster, airTop.m_82520_((level.f_46441_.m_188500_() - 0.5) * 12, -8, (level.f_46441_.m_188500_() - 0.5) * 12))
                                    : targets.get(idx % targets.size()).m_20182_().m_82520_(0, 0.5, 0);
                            // A fresh prop is spawned at the apex for the descent leg.
                            SpellFx.travel(level, SpellVisualProp.spawn(level, airTop, v, "mainVisual", "minecraft:firework_rocket", 40),
                                    airTop, landing, 8,
                                    (p, i) -> SpellParticles.send(level, ParticleTypes.f_123815_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0),
                                    burst -> {
                                        SpellParticles.send(level, ParticleTypes.f_123815_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 40, 0.2, 0.2, 0.2, 0.25);
                                        SpellParticles.send(level, ParticleTypes.f_123747_, burst.f_82479_, burst.f_82480_, burst.f_82481_, 1, 0, 0, 0, 0);
                                        SpellMakerUtil.playSoundId(level, burst, "minecraft:entity.firework_rocket.large_blast", 1.2f, 1.0f);
                                        // Enemies are queried again around the burst point, so
                                        // anyone inside burstRadius is hit, not only the aimed
                                        // target.
                                        for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, burst, v.getFloat("burstRadius", 2.5f))) {
                                            // Cleared before each hit so that several rockets
                                            // bursting on one enemy in quick succession all deal
                                            // damage.
                                            t.f_19802_ = 0;
                                            SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("burstDamage", 6f), school, v);
                                        }
                                    });
                        });
            }, idx * 3);
        }
    }
}
