/*
 * Marks where the nearest hostiles around an aim point should be after a delay, then strikes those
 * spots. cast picks and sorts the targets, spawns one visual mark per target and starts two
 * independent chains for each. glow animates the mark every tick until the lead runs out, and
 * strike fires once after lead ticks. The captured target and predicted point are fixed at cast
 * time, so a target that changes course can dodge the strike.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Oracle's Strike.
 *
 * <p>The oracle reads the hostiles nearest the cast point and looks ahead:
 * their horizontal velocity is extrapolated from {@code leadTicks} and a
 * visual mark appears where each target is predicted to be. The mark hovers
 * and spins for {@code leadTicks}, after which a pillar of particles stabs
 * down and deals AoE school damage around the mark; the foreseen target
 * takes extra damage.
 */
public class OraclesStrikeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "oracles_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Oracle's Strike"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_eye", "Mark Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Pillar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 30.0f, "Cast Range"),
                ParamDef.floatParam("radius", 10.0f, "Search Radius"),
                ParamDef.intParam("maxTargets", 6, "Max Targets"),
                ParamDef.intParam("leadTicks", 25, "Foresight (ticks ahead)"),
                ParamDef.floatParam("strikeRadius", 1.8f, "Strike Radius"),
                ParamDef.floatParam("damage", 7.0f, "Strike Damage"),
                ParamDef.floatParam("prophecyMultiplier", 1.8f, "Multiplier for the Foreseen Target")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 anchor = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 30.0f));
        // The nearby enemies are copied into a new list so it can be sorted here.
        List<LivingEntity> targets = new java.util.ArrayList<>(
                DrawnSpellUtil.enemiesNear(level, caster, anchor, params.getFloat("radius", 10.0f)));
        // Sorted by m_20238_ to the anchor, nearest first, so maxTargets keeps the closest ones.
        targets.sort(Comparator.comparingDouble(e -> e.m_20238_(anchor)));
        int maxTargets = Math.max(1, params.getInt("maxTargets", 6));
        // Foresight is floored at 5 ticks, which sets both the prediction distance and the strike
        // delay.
        int lead = Math.max(5, params.getInt("leadTicks", 25));
        SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.enchantment_table.use", 1.5f, 0.7f);
        // With no enemies in range only the cast sound plays.
        for (int i = 0; i < Math.min(maxTargets, targets.size()); i++) {
            LivingEntity target = targets.get(i);
            // Extrapolate the hostile's horizontal movement ahead of time.
            Vec3 velocity = target.m_20184_();
            // Only horizontal velocity is projected, scaled by lead × 0.8, and the result is
            // ground-snapped. At 0.2 blocks/tick in x and lead 25 the mark lands 4 blocks ahead.
            Vec3 predicted = SpellMakerUtil.groundSnap(level, caster,
                    target.m_20182_().m_82520_(velocity.f_82479_ * lead * 0.8, 0, velocity.f_82481_ * lead * 0.8));
            // The mark's lifetime of lead + 10 outlasts the strike scheduled at lead, and strike
            // removes the mark itself.
            SpellVisualProp mark = SpellVisualProp.spawn(level, predicted.m_82520_(0, 0.3, 0), params,
                    "mainVisual", "minecraft:ender_eye", lead + 10);
            glow(level, params, mark, predicted, 0, lead);
            // The original target is captured so strike can tell which victim gets the prophecy
            // multiplier.
            DelayedTaskScheduler.schedule(() -> strike(level, caster, params, target, predicted, mark), lead);
        }
    }

    private void glow(ServerLevel level, ParamValues params, SpellVisualProp mark,
                      Vec3 predicted, int tick, int lead) {
        // The chain ends when the mark is gone or the lead is used up. Either way strike still
        // runs on its own schedule.
        if (!mark.m_6084_() || tick >= lead) return;
        // The mark bobs ±0.1 around 0.3 above the point while its facing vector turns 0.2 rad per
        // tick.
        mark.place(predicted.m_82520_(0, 0.3 + Math.sin(tick * 0.3) * 0.1, 0),
                new Vec3(Math.cos(tick * 0.2), 0, Math.sin(tick * 0.2)));
        if (tick % 4 == 0) {
            // Every 4 ticks a ring is drawn that shrinks linearly to half the strike radius. At
            // radius 1.8 and lead 25, tick 12 gives 1.8 × 0.76 ≈ 1.37.
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123810_,
                    predicted.m_82520_(0, 0.05, 0),
                    Math.max(0.5f, params.getFloat("strikeRadius", 1.8f)) * (1.0 - tick / (double) lead * 0.5),
                    12);
        }
        DelayedTaskScheduler.schedule(() -> glow(level, params, mark, predicted, tick + 1, lead), 1);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues params,
                        LivingEntity target, Vec3 predicted, SpellVisualProp mark) {
        // The mark is removed before the effects play, so the pillar replaces it.
        mark.m_146870_();
        ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:end_rod", ParticleTypes.f_123810_);
        // The pillar is a 20-point particle line from 14 blocks above down to the predicted spot.
        SpellMakerUtil.spawnParticleLine(level, particle,
                predicted.m_82520_(0, 14, 0), predicted, 20);
        String school = params.getString("school", "irons_spellbooks:holy");
        float strikeRadius = Math.max(0.5f, params.getFloat("strikeRadius", 1.8f));
        // Victims are found at the predicted point, not on the target. A target that left the
        // strike radius takes nothing.
        for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster,
                predicted.m_82520_(0, 0.5, 0), strikeRadius)) {
            float dmg = params.getFloat("damage", 7.0f);
            // Only the foreseen target is multiplied: 7 × 1.8 = 12.6 at the defaults.
            if (victim == target) dmg *= params.getFloat("prophecyMultiplier", 1.8f);
            // f_19802_ is zeroed before each hit, so several strikes landing together each go
            // through this reset.
            victim.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, dmg, school, params);
        }
        SpellMakerUtil.sendParticleBurst(level, predicted.f_82479_, predicted.f_82480_ + 0.5, predicted.f_82481_, params, particle);
        SpellMakerUtil.playSoundId(level, predicted, "minecraft:entity.lightning_bolt.impact", 1.0f, 1.4f);
    }
}
