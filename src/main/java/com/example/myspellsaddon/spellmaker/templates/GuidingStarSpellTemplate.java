/*
 * Runs a drawn spell as a loop that reschedules itself. cast() spawns a SpellVisualProp 2.5 blocks
 * above the caster and calls tick() with tick 0. Each tick() moves the prop one step toward the
 * caster's ground look point, applies effects to allies near it, and schedules itself one tick
 * later with the new position and tick + 1. The position and the tick count travel only through
 * the scheduled lambda, so no field holds state. The loop stops, and the prop is removed with
 * m_146870_, once DrawnSpellUtil.finished says so.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Guiding Star. A little light glides toward where you look, bobbing up and
 * down, healing and speeding allies near it. The light is the normal
 * SpellVisualProp (full visual customization + one slot of the per-cast particle
 * system); the healing and the speed are passive effects around it.
 */
public class GuidingStarSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "guiding_star"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Guiding Star"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.itemParam("mainVisual", "minecraft:nether_star", "Star Visual"),
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Light Particle"),
                ParamDef.floatParam("range", 28f, "Max Steer Distance"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks, crouch to end)"),
                ParamDef.floatParam("radius", 4f, "Light Radius"),
                ParamDef.floatParam("glideSpeed", 0.5f, "Glide Speed (blocks/tick)"),
                ParamDef.intParam("healIntervalTicks", 20, "Ticks Between Heals"),
                ParamDef.floatParam("healAmount", 2f, "Heal Per Pulse"),
                ParamDef.intParam("speedAmplifier", 0, "Speed Level (0 = I, -1 = none)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Floored at 1, so a zero or negative setting still runs at least one step.
        int duration = Math.max(1, params.getInt("durationTicks", 240));
        Vec3 start = caster.m_20182_().m_82520_(0, 2.5, 0);

        // The prop is given duration + 10 as its last argument, ten ticks past the loop's nominal
        // end, while tick() removes it itself when finished.
        SpellVisualProp prop = SpellVisualProp.spawn(level, start, params,
                "mainVisual", "minecraft:nether_star", duration + 10);
        SpellMakerUtil.playSoundId(level, start, "minecraft:block.amethyst_block.chime", 1.2f, 1.0f);
        tick(level, caster, params, prop, start, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      SpellVisualProp prop, Vec3 position, int tick, int duration) {
        // Checked first, so once finished the prop is removed and nothing more is scheduled.
        if (DrawnSpellUtil.finished(caster, tick, duration)) {
            prop.m_146870_();
            return;
        }
        // Drift toward the look point, floating up and down on the way.
        Vec3 target = DrawnSpellUtil.groundLookPoint(level, caster,
                params.getFloat("range", 28f)).m_82520_(0, 2.5, 0);
        Vec3 toward = target.m_82546_(position);
        // Floored at 0.05 so that the star always advances when it is away from the target.
        double speed = Math.max(0.05, params.getFloat("glideSpeed", 0.5f));
        // Steps at most speed blocks and snaps onto the target when it is within that distance, so
        // it never overshoots; with speed 0.5 and the target 0.3 away, next is the target itself.
        Vec3 next = toward.m_82553_() <= speed ? target : position.m_82549_(toward.m_82541_().m_82490_(speed));

        // The bob is added only to the displayed spot, while next is carried without it into the
        // following tick, so the sway never builds up and stays within plus or minus 0.2 blocks.
        prop.place(next.m_82520_(0, Math.sin(tick * 0.15) * 0.2, 0),
                new Vec3(Math.cos(tick * 0.1), 0, Math.sin(tick * 0.1)));

        // The healing light around it.
        float radius = params.getFloat("radius", 4f);
        // Rings and ally effects use lightPosition, the groundSnap of next, rather than the
        // floating position of the star.
        Vec3 lightPosition = SpellMakerUtil.groundSnap(level, caster, next);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:happy_villager"));
        // A ring is drawn every fourth tick: 0, 4, 8 and so on.
        if (tick % 4 == 0) SpellMakerUtil.spawnParticleRing(level, particle, lightPosition, radius, 16);
        int speedAmp = params.getInt("speedAmplifier", 0);
        int interval = Math.max(1, params.getInt("healIntervalTicks", 20));
        // With interval 20, heals land on ticks 0, 20 and 40; the floor at 1 keeps the modulus
        // from dividing by zero.
        boolean healNow = tick % interval == 0;
        // Allies are searched within radius of a point one block above lightPosition.
        for (LivingEntity ally : DrawnSpellUtil.alliesNear(level, caster,
                lightPosition.m_82520_(0, 1, 0), radius)) {
            // A negative amplifier turns the effect off; otherwise it is renewed every tick for 25
            // ticks, so it lapses a little over a second after an ally leaves the light or the
            // loop ends.
            if (speedAmp >= 0)
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, speedAmp, false, false));
            if (healNow) {
                ally.m_5634_(params.getFloat("healAmount", 2f));
                if (particle != null)
                    SpellParticles.send(level, particle, ally.m_20185_(), ally.m_20186_() + 1,
                            ally.m_20189_(), 4, 0.3, 0.4, 0.3, 0.0);
            }
        }
        // Passes next, without the bob, as the new position, together with tick + 1.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, prop, next, tick + 1, duration), 1);
    }
}
