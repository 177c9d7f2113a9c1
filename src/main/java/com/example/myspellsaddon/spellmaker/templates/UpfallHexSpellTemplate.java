/*
 * Lifts every enemy near the aim point, then drives them back down and damages them on landing.
 * Each target runs its own tick loop that reschedules itself every tick and carries a step index,
 * the highest Y reached so far and a flag for whether the ceiling hit has already been dealt. For
 * the first riseTicks steps upward velocity is forced and a ceiling collision deals impact damage
 * once. After that, downward velocity is forced until the target is grounded. Landing deals impact
 * damage plus damage for each block between the highest Y and the landing Y. A marker prop follows
 * each target and is removed when its loop ends.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Lifts each enemy near the aim point upward, then forces them back down —
 * landing deals impact damage plus bonus damage per block fallen. Hitting a
 * ceiling while rising also deals impact damage once.
 */
public class UpfallHexSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "upfall_hex"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override public String displayName() { return "Upfall Hex"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared parameter groups
        // are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:feather", "Marker Visual"),
                ParamDef.particleParam("particle", "minecraft:reverse_portal", "Rise Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 20.0f, "Range"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.intParam("riseTicks", 25, "Rise Time (ticks)"),
                ParamDef.floatParam("riseSpeed", 0.5f, "Rise Speed"),
                ParamDef.floatParam("impactDamage", 4.0f, "Landing Damage"),
                ParamDef.floatParam("damagePerBlock", 1.0f, "Damage per Block Fallen")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        // When the override helper reports true, nothing else here runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;

        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, entity, p.getFloat("range", 20.0f));
        // Rise time is floored at 5 ticks.
        int riseTicks = Math.max(5, p.getInt("riseTicks", 25));
        SpellMakerUtil.playSoundId(level, aimPoint, "minecraft:entity.shulker.shoot", 1.2f, 0.6f);

        // The radius is floored at 0.5, and each enemy found gets its own independent loop.
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, entity, aimPoint,
                Math.max(0.5f, p.getFloat("radius", 3.0f)))) {
            // The prop's lifetime matches the loop's step cap of riseTicks + 120.
            SpellVisualProp prop = SpellVisualProp.spawn(level, target.m_20182_(), p, "mainVisual",
                    "minecraft:feather", riseTicks + 120);
            // Step 0, with the target's current Y as the starting peak and the ceiling flag
            // cleared.
            tick(level, entity, p, target, prop, 0, riseTicks, target.m_20186_(), false);
        }
    }

    private void tick(ServerLevel level, LivingEntity entity, ParamValues p, LivingEntity target,
                      SpellVisualProp prop, int i, int riseTicks, double maxY, boolean phaseTwo) {
        // Ends the loop if the target dies or never lands; with riseTicks 25 that happens past
        // step 145.
        if (!target.m_6084_() || i > riseTicks + 120) {
            prop.m_146870_();
            return;
        }
        // Kept just above the target's head, pointing up while rising and down while falling.
        prop.place(target.m_20182_().m_82520_(0, target.m_20206_() + 0.4, 0),
                new Vec3(0, i < riseTicks ? 1 : -1, 0));
        String school = p.getString("school", "irons_spellbooks:ender");
        if (i < riseTicks) {
            // Sideways motion decays by 0.8 each tick while vertical speed is set outright, at
            // least 0.1 per tick.
            target.m_20334_(target.m_20184_().f_82479_ * 0.8,
                    Math.max(0.10f, p.getFloat("riseSpeed", 0.5f)),
                    target.m_20184_().f_82481_ * 0.8);
            target.f_19864_ = true;
            // Clearing fall distance each tick keeps normal fall damage from building up; the
            // landing damage below replaces it.
            target.f_19789_ = 0;
            // A vertical collision while not on the ground means the target struck a ceiling; the
            // flag limits that damage to once per target.
            if (target.f_19863_ && !target.m_20096_() && !phaseTwo) {
                // Clears the hurt cooldown so this hit is not swallowed by an earlier one.
                target.f_19802_ = 0;
                // hit a ceiling while rising
                SpellMakerUtil.applyDamage(level, entity, entity, target,
                        p.getFloat("impactDamage", 4.0f), school, p);
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.stone.hit", 0.8f, 0.6f);
                phaseTwo = true;
            }
            // Particles appear on steps 0, 3, 6 and so on.
            if (i % 3 == 0) {
                SpellParticles.send(level,
                        SpellFx.particle(
                                p, "particle", "minecraft:reverse_portal", ParticleTypes.f_123789_),
                        target.m_20185_(), target.m_20186_(), target.m_20189_(), 4, 0.3, 0.1, 0.3, 0.02);
            }
            double newMaxY = Math.max(maxY, target.m_20186_());
            // phaseTwo may be reassigned above, so it is copied into a variable the lambda can
            // capture.
            boolean nextPhase = phaseTwo;
            DelayedTaskScheduler.schedule(() -> tick(level, entity, p, target, prop, i + 1, riseTicks, newMaxY, nextPhase), 1);
        } else {
            // The sound marks the switch from rising to falling and plays only on that step.
            if (i == riseTicks) {
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.shulker.teleport", 1.2f, 0.5f);
            }
            double newMaxY = Math.max(maxY, target.m_20186_());
            // Landing is only checked from step riseTicks + 2, so at least two downward pushes
            // happen first.
            if (i > riseTicks + 1 && target.m_20096_()) {
                // Example: a target that started at Y 64, peaked at 76 and lands at 64 falls 12
                // blocks, taking 4 + 12 × 1 = 16 damage with the defaults.
                double fall = Math.max(0, newMaxY - target.m_20186_());
                target.f_19789_ = 0;
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, entity, entity, target,
                        p.getFloat("impactDamage", 4.0f) + (float) fall
                                * p.getFloat("damagePerBlock", 1.0f), school, p);
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 0.2,
                        target.m_20189_(), p, ParticleTypes.f_123813_);
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.generic.big_fall", 1.5f, 0.8f);
                // No reschedule follows, so the loop ends here.
                prop.m_146870_();
            } else {
                // Vertical speed is capped at -0.8 per tick, keeping any faster fall, while
                // horizontal motion is left as it is.
                target.m_20334_(target.m_20184_().f_82479_,
                        Math.min(target.m_20184_().f_82480_, -0.8),
                        target.m_20184_().f_82481_);
                target.f_19864_ = true;
                target.f_19789_ = 0;
                DelayedTaskScheduler.schedule(() -> tick(level, entity, p, target, prop, i + 1, riseTicks, newMaxY, true), 1);
            }
        }
    }
}
