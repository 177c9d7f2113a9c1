/*
 * Turns the caster's walking into a trail of delayed ground eruptions. cast plays a sound and
 * starts tick at the caster's position with elapsed 0. tick reschedules itself every tick through
 * DelayedTaskScheduler, passing along the last footprint and the elapsed count. When
 * caster.m_20096_() is true and the caster is far enough from the previous footprint, tick marks a
 * new footprint with particles and schedules erupt there after delayTicks. Each erupt damages and
 * lifts enemies near its footprint and raises the visual, whether or not the tick chain is still
 * running.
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

public class AftershockStrideSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "aftershock_stride";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Aftershock Stride";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:pointed_dripstone", "Eruption Visual"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Footprint Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("stepSpacing", 1.6f, "Blocks Between Footprints"),
                ParamDef.intParam("delayTicks", 20, "Eruption Delay (ticks)"),
                ParamDef.floatParam("radius", 1.8f, "Eruption Radius"),
                ParamDef.floatParam("damage", 5f, "Damage per Eruption"),
                ParamDef.floatParam("launch", 0.6f, "Knock-Up Strength")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A true result skips the sound and the whole footprint chain.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.basalt.break", 1.0f, 0.6f);
        // The first reference point is the cast position, so the first footprint needs the caster
        // to move stepSpacing away from where it cast.
        tick(level, caster, params, caster.m_20182_(), 0);
    }

    // Leaves a footprint each time the caster has walked far enough on the ground; each footprint
    // erupts after the configured delay.
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 lastFootprint, int elapsed) {
        // Uses > rather than >=, so with the default 160 the calls with elapsed 0 through 160 run,
        // 161 in all; eruptions already scheduled still fire after the chain stops.
        if (!caster.m_6084_() || elapsed > params.getInt("durationTicks", 160)) return;
        Vec3 here = caster.m_20182_();
        Vec3 nextFootprint = lastFootprint;
        // Spacing is clamped to at least 0.5. With the default 1.6, a caster 1.7 from the last
        // footprint gets a new one only while m_20096_() is true; otherwise the old footprint is
        // kept and checked again next tick.
        if (here.m_82554_(lastFootprint) >= Math.max(0.5, params.getFloat("stepSpacing", 1.6f)) && caster.m_20096_()) {
            nextFootprint = here;
            SpellParticles.send(level,
                    SpellFx.particle(params, "particle", "minecraft:campfire_cosy_smoke",
                            ParticleTypes.f_123777_),
                    here.f_82479_, here.f_82480_ + 0.05, here.f_82481_, 3, 0.2, 0.0, 0.2, 0.0);
            SpellParticles.send(level, ParticleTypes.f_123797_,
                    here.f_82479_, here.f_82480_ + 0.1, here.f_82481_, 6, 0.3, 0.0, 0.3, 0.02);
            // here is captured for each footprint, so every eruption strikes its own spot after
            // the caster moves on; the delay is clamped to at least 1.
            DelayedTaskScheduler.schedule(() -> erupt(level, caster, params, here),
                    Math.max(1, params.getInt("delayTicks", 20)));
        }
        final Vec3 nextFootprintFinal = nextFootprint;
        // Rescheduled whether or not a footprint was placed; only the check at the top of the next
        // call ends the chain.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, nextFootprintFinal, elapsed + 1), 1);
    }

    private void erupt(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 footprint) {
        // Radius is clamped to at least 0.5; damage, launch and school are read from params when
        // the eruption fires, not when its footprint was placed.
        float radius = Math.max(0.5f, params.getFloat("radius", 1.8f));
        String school = params.getString("school", "irons_spellbooks:nature");
        for (LivingEntity enemy : DrawnSpellUtil.enemiesNear(level, caster, footprint, radius)) {
            enemy.f_19802_ = 0;  // clear any leftover i-frames so each eruption deals its own hit
            SpellMakerUtil.applyDamage(level, caster, caster, enemy,
                    params.getFloat("damage", 5f), school, params);
            // launch is added to the second component of the enemy's existing m_20184_ vector
            // rather than replacing it, so a hit from several eruptions in a row can stack.
            enemy.m_20256_(enemy.m_20184_().m_82520_(0.0, params.getFloat("launch", 0.6f), 0.0));
            enemy.f_19864_ = true;
        }
        // The visual rises out of the ground at the footprint.
        SpellFx.travel(level,
                SpellVisualProp.spawn(level, footprint, params, "mainVisual", "minecraft:pointed_dripstone", 12),
                footprint.m_82492_(0.0, 0.6, 0.0), footprint.m_82520_(0.0, 1.0, 0.0), 5, null, null);
        SpellParticles.send(level, ParticleTypes.f_123813_,
                footprint.f_82479_, footprint.f_82480_ + 0.3, footprint.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        // Uses the same SpellFx.particle lookup as the footprint particles, so one particle
        // setting drives both.
        SpellMakerUtil.sendParticleBurst(level, footprint.f_82479_, footprint.f_82480_ + 0.2, footprint.f_82481_,
                params,
                SpellFx.particle(params, "particle", "minecraft:campfire_cosy_smoke",
                        ParticleTypes.f_123777_));
        SpellMakerUtil.playSoundId(level, footprint, "minecraft:block.pointed_dripstone.land", 1.2f, 0.7f);
    }
}
