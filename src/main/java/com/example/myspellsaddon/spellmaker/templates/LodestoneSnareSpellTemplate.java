/*
 * Drops a lodestone prop from a point offset (0, 6, 0) above a ground point near an enemy, then
 * runs a field around where it lands. cast finds the landing point, spawns the prop and starts
 * SpellFx.travel, and the travel's final callback starts field at tick 0. field reschedules itself
 * every tick through DelayedTaskScheduler and carries tick and end as arguments, so the template
 * instance holds no state. Each tick, enemies within the radius are either held at the center or
 * pulled toward it. On the last tick they are all pushed outward and damaged, and the prop is
 * removed.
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

/** Control template: a dropped lodestone pulls nearby enemies in, clamps those at its center, then repels them with armor-scaled damage. */
public class LodestoneSnareSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "lodestone_snare"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Lodestone Snare"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared parameter
        // groups are appended after the template's own entries.
        List<ParamDef> values = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lodestone", "Lodestone Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Field Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 24.0F, "Cast Range"),
                ParamDef.floatParam("radius", 9.0F, "Field Radius"),
                ParamDef.intParam("durationTicks", 100, "Field Duration (ticks)"),
                ParamDef.floatParam("basePull", 0.04F, "Base Pull"),
                ParamDef.floatParam("pullPerArmor", 0.012F, "Extra Pull per Armor Point"),
                ParamDef.floatParam("clampDamage", 2.0F, "Clamp Damage per Second"),
                ParamDef.floatParam("repelDamagePerArmor", 0.6F, "Repel Damage per Armor Point"),
                ParamDef.floatParam("repelBase", 3.0F, "Repel Base Damage")));
        values.addAll(SpellMakerUtil.dotParams(false));
        values.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        values.addAll(SpellMakerUtil.spellOnlyParams());
        return values;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        // When a bound spell override handles the cast, none of this template's effects run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, entity, values.getFloat("range", 24.0F));
        // Clamped to at least 20 ticks, and the prop spawn is given duration + 20 (120 for the
        // default 100).
        int duration = Math.max(20, values.getInt("durationTicks", 100));
        SpellVisualProp prop = SpellVisualProp.spawn(level, target.m_82520_(0, 6, 0), values, "mainVisual", "minecraft:lodestone", duration + 20);
        // travel runs from the raised point down to target with a count of 5 and places the prop
        // at each step. Only the final callback places it at the end point, plays the sound and
        // starts the field, so field timing counts from landing rather than from the cast.
        SpellFx.travel(level, null, target.m_82520_(0, 6, 0), target, 5,
                (pos, step) -> prop.place(pos, null),
                pos -> {
                    prop.place(pos, null);
                    SpellMakerUtil.playSoundId(level, pos, "minecraft:block.lodestone.place", 1.5F, 0.6F);
                    field(level, entity, values, prop, pos, 0, duration);
                });
    }

    /**
     * One tick of the field. Each call schedules the next with a delay of 1, so with end = 100
     * there are 101 calls (ticks 0 to 100), and the last one is the repel.
     */
    private void field(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop, Vec3 center, int tick, int end) {
        // The chain ends at once, with no repel, as soon as prop.m_6084_() is false.
        if (!prop.m_6084_()) return;
        // Parameters are reread on every tick, and radius is clamped to at least 1.
        float radius = Math.max(1.0F, values.getFloat("radius", 9.0F));
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:electric_spark", ParticleTypes.f_175830_);
        // Final tick: each enemy in range is pushed and damaged once, then the prop is removed
        // with m_146870_ and nothing further is scheduled.
        if (tick >= end) {
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
                Vec3 outward = target.m_20182_().m_82546_(center);
                // The horizontal outward direction is scaled to 1.4. A target almost exactly at
                // the center (m_165925_ not above 0.0001) gets a zero horizontal push and keeps
                // only the fixed 0.6 vertical part set below.
                Vec3 repel = outward.m_165925_() > 0.0001
                        ? new Vec3(outward.f_82479_, 0.0, outward.f_82481_).m_82541_().m_82490_(1.4) : new Vec3(0, 0, 0);
                target.m_20334_(repel.f_82479_, 0.6, repel.f_82481_);
                target.f_19864_ = true;
                target.f_19802_ = 0;
                // Repel damage grows with m_21230_. With repelBase 3 and 0.6 per point, a value of
                // 10 gives 3 + 6 = 9.
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("repelBase", 3.0F) + values.getFloat("repelDamagePerArmor", 0.6F) * target.m_21230_(), school, values);
            }
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, values, particle);
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.respawn_anchor.deplete", 1.5F, 1.2F);
            prop.m_146870_();
            return;
        }
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            Vec3 inward = center.m_82546_(target.m_20182_());
            // Targets closer than 1.5 to the center are held instead of pulled. Their motion is
            // zeroed, and a 10-tick effect at amplifier 5 is reapplied every tick. Clamp damage
            // lands only on ticks divisible by 20, which are ticks 0, 20, 40, 60 and 80 for the
            // default end of 100.
            if (inward.m_82553_() < 1.5) {
                target.m_20256_(Vec3.f_82478_);
                target.f_19864_ = true;
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 10, 5, false, false), caster);
                if (tick % 20 == 0) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("clampDamage", 2.0F), school, values);
                }
                // Held targets skip the pull and its particles.
                continue;
            }
            // Pull grows with m_21230_: the defaults give 0.04 + 0.012 × 10 = 0.16 for a value of
            // 10. The force is added to the current motion every tick, with its vertical part
            // scaled by 0.3.
            double pull = values.getFloat("basePull", 0.04F) + values.getFloat("pullPerArmor", 0.012F) * target.m_21230_();
            Vec3 force = inward.m_82541_().m_82490_(pull);
            target.m_20256_(target.m_20184_().m_82520_(force.f_82479_, force.f_82480_ * 0.3, force.f_82481_));
            target.f_19864_ = true;
            // Each pulled target gets one particle every 5 ticks.
            if (tick % 5 == 0) {
                Vec3 pos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        // The ring and sound repeat every 10 ticks, starting on tick 0.
        if (tick % 10 == 0) {
            SpellMakerUtil.spawnParticleRing(level, particle, center.m_82520_(0, 0.1, 0), radius, 24);
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.ambient", 0.6F, 1.6F);
        }
        DelayedTaskScheduler.schedule(() -> field(level, caster, values, prop, center, tick + 1, end), 1);
    }
}
