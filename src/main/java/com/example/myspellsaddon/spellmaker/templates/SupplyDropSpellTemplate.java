/*
 * Support spell that drops a crate prop from above a targeted ground point, crushes hostiles where
 * it lands, then stays open for a set time, healing and buffing non-hostile entities nearby. Three
 * stages run in order: fallTick lowers the prop one step per tick until it reaches ground height,
 * land applies the crush once and starts supplyTick, and supplyTick pulses every 20 ticks until
 * openTicks runs out. The prop is the one object shared by all stages. It is removed when the
 * caster dies or when the open time ends.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

public class SupplyDropSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "supply_drop"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Supply Drop"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:barrel", "Crate Visual"),
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Supply Pulse Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 20f, "Max Placement Range"),
                ParamDef.floatParam("dropHeight", 14f, "Drop Height"),
                ParamDef.floatParam("fallSpeed", 0.25f, "Fall Speed (blocks/tick)"),
                ParamDef.floatParam("crushRadius", 2f, "Landing Crush Radius"),
                ParamDef.floatParam("crushDamage", 12f, "Landing Crush Damage (hostiles only)"),
                ParamDef.floatParam("supplyRadius", 6f, "Supply Radius"),
                ParamDef.intParam("openTicks", 160, "How Long the Crate Stays Open (ticks)"),
                ParamDef.floatParam("healPerPulse", 2f, "Heal Per Pulse (every second)"),
                ParamDef.mobEffectParam("buffEffect", "minecraft:strength", "Buff Given Each Pulse"),
                ParamDef.intParam("buffAmplifier", 0, "Buff Amplifier")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The target point is limited by range and then snapped to the ground; every later effect
        // is centred on this ground point.
        Vec3 ground = SpellMakerUtil.groundSnap(level, caster, SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("range", 20f)));
        Vec3 dropPos = ground.m_82520_(0, values.getFloat("dropHeight", 14f), 0);
        // Fall speed is floored at 0.05 so the fall always ends; a height of 14 at that floor
        // takes 280 steps.
        float fallSpeed = Math.max(0.05f, values.getFloat("fallSpeed", 0.25f));
        // fallTicks is used only to size the prop's lifetime; the defaults give 14 / 0.25 = 56.
        int fallTicks = (int) Math.ceil(values.getFloat("dropHeight", 14f) / fallSpeed);

        // The lifetime argument adds fall time, open time (floored at 1) and 20 more; the defaults
        // give 56 + 160 + 20 = 236.
        SpellVisualProp prop = SpellVisualProp.spawn(level, dropPos, values, "mainVisual", "minecraft:barrel",
                fallTicks + Math.max(1, values.getInt("openTicks", 160)) + 20);
        SpellMakerUtil.playSoundId(level, ground, "minecraft:item.elytra.flying", 0.6f, 0.6f);
        // The first fall step runs at once; fallTick reschedules itself one tick at a time.
        fallTick(level, caster, values, prop, dropPos, ground, 0);
    }

    private void fallTick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop,
                          Vec3 current, Vec3 ground, int tick) {
        // If the caster dies at any point during the fall, the crate is removed and the spell ends
        // without landing.
        if (!caster.m_6084_()) { prop.m_146870_(); return; }
        float fallSpeed = Math.max(0.05f, values.getFloat("fallSpeed", 0.25f));
        // Height drops by fallSpeed but is clamped at ground height, so the last step lands
        // exactly on the ground even when the drop height is not a multiple of the speed.
        Vec3 next = new Vec3(current.f_82479_, Math.max(ground.f_82480_, current.f_82480_ - fallSpeed), current.f_82481_);
        prop.place(next, null);
        // On every third tick (0, 3, 6, ...) a ring marks the crush radius on the ground and a
        // smaller ring is drawn 2.2 above the crate.
        if (tick % 3 == 0) {
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123810_, ground, values.getFloat("crushRadius", 2f), 12);
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123796_, next.m_82520_(0, 2.2, 0), 1.2, 10);
        }
        // The 0.001 tolerance covers floating-point error; once the height is clamped to ground
        // this passes, and no further fall step is scheduled.
        if (next.f_82480_ <= ground.f_82480_ + 0.001) { land(level, caster, values, prop, ground); return; }
        DelayedTaskScheduler.schedule(() -> fallTick(level, caster, values, prop, next, ground, tick + 1), 1);
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop, Vec3 ground) {
        String school = values.getString("school", "irons_spellbooks:holy");
        float crushRadius = values.getFloat("crushRadius", 2f);
        // Crush damage hits only entities that implement Enemy inside crushRadius; any other
        // entity there is untouched.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, ground, crushRadius, caster)) {
            if (!(e instanceof net.minecraft.world.entity.monster.Enemy)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, e, values.getFloat("crushDamage", 12f), school, values);
        }
        SpellParticles.send(level, ParticleTypes.f_123759_, ground.f_82479_, ground.f_82480_ + 0.5, ground.f_82481_, 20, 0.8, 0.3, 0.8, 0.05);
        SpellMakerUtil.playSoundId(level, ground, "minecraft:block.wood.fall", 1.5f, 0.6f);
        SpellMakerUtil.playSoundId(level, ground, "minecraft:block.barrel.open", 1f, 1f);
        // The supply phase starts at tick 0, so the first pulse fires on the landing tick;
        // openTicks is floored at 1 here just as in cast.
        supplyTick(level, caster, values, prop, ground, 0, Math.max(1, values.getInt("openTicks", 160)));
    }

    private void supplyTick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop,
                            Vec3 ground, int tick, int openTicks) {
        // The phase ends on caster death or once tick reaches openTicks, and the crate is removed
        // either way.
        if (!caster.m_6084_() || tick >= openTicks) { prop.m_146870_(); return; }
        float radius = values.getFloat("supplyRadius", 6f);
        // Pulses fire on ticks 0, 20, 40 and so on; the default 160 open ticks give 8 pulses, at 0
        // through 140.
        if (tick % 20 == 0) {
            MobEffect buff = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("buffEffect", "minecraft:strength"));
            int amp = Math.max(0, values.getInt("buffAmplifier", 0));
            float heal = values.getFloat("healPerPulse", 2f);
            // The gathered list is copied so the caster can be appended. The caster then passes
            // the same Enemy and distance checks as everyone else, so it is supplied only while
            // within radius of the crate.
            List<LivingEntity> targets = new ArrayList<>(SpellMakerUtil.gatherInRadius(level, ground, radius, caster));
            targets.add(caster);
            for (LivingEntity e : targets) {
                if (e instanceof net.minecraft.world.entity.monster.Enemy) continue;
                if (e.m_20182_().m_82554_(ground) > radius) continue;
                e.m_5634_(heal);
                // The buff's duration of 60 ticks is longer than the 20-tick gap between pulses,
                // so it is renewed before it lapses for anyone who stays in range.
                if (buff != null) e.m_7292_(new MobEffectInstance(buff, 60, amp, false, true));
            }
            net.minecraft.core.particles.ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:happy_villager"));
            // The number of ring points grows with radius, with a floor of 16: radius 6 gives 36,
            // while radius 2 gives 12, raised to 16.
            SpellMakerUtil.spawnParticleRing(level, particle, ground, radius, Math.max(16, (int) (radius * 6)));
            if (particle != null) SpellMakerUtil.sendParticleBurst(level, ground.f_82479_, ground.f_82480_ + 1, ground.f_82481_, values, particle);
        }
        DelayedTaskScheduler.schedule(() -> supplyTick(level, caster, values, prop, ground, tick + 1, openTicks), 1);
    }
}
