package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Beacon — plants a beacon at the caster's feet whose beam rises into the sky; while it stands,
 * every player within its radius keeps the chosen buff, refreshed each pulse.
 */
public class BeaconSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "beacon";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUPPORT;
    }

    @Override
    public String displayName() {
        return "Beacon";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:beacon", "Beacon Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.mobEffectParam("effect", "minecraft:speed", "Buff"),
                ParamDef.intParam("amplifier", 0, "Buff Strength (0 = level I)"),
                ParamDef.floatParam("radius", 10f, "Buff Radius"),
                ParamDef.floatParam("beamHeight", 24f, "Beam Height"),
                ParamDef.intParam("durationTicks", 400, "How Long the Beacon Stands (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 40, "Ticks Between Buff Pulses")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Clamped to at least one tick, so a zero or negative duration still runs one tick and
        // then the teardown path.
        int duration = Math.max(1, v.getInt("durationTicks", 400));
        Vec3 base = caster.m_20182_();
        // The prop outlives the loop by a few ticks so the loop's own removal is what ends it.
        SpellVisualProp beacon = SpellVisualProp.spawn(level, base.m_82520_(0, 0.5, 0), v, "mainVisual",
                "minecraft:beacon", duration + 5);
        SpellMakerUtil.playSoundId(level, base, "minecraft:block.beacon.activate", 1.0f, 1.0f);
        // Each tick reschedules itself one tick later, so the beacon lives for duration ticks plus
        // one final tick that removes it.
        tick(level, caster, v, beacon, base, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp beacon,
                      Vec3 base, int elapsed, int duration) {
        // The beacon ends when its time is up or the prop is gone early. Either way no further
        // tick is scheduled, so removal and the deactivate sound happen only once.
        if (elapsed >= duration || !beacon.m_6084_()) {
            beacon.m_146870_();
            SpellMakerUtil.playSoundId(level, base, "minecraft:block.beacon.deactivate", 1.0f, 1.0f);
            return;
        }
        // The beam is redrawn every other tick to keep the particle count down.
        if (elapsed % 2 == 0) {
            ParticleOptions beam = SpellMakerUtil.resolveParticle(v.getResourceLocation("beamParticle", "minecraft:end_rod"));
            if (beam != null) {
                // The beam is at least one block tall. It gets one particle per block with a floor
                // of 4, so a 24 block beam gets 24 and a 2 block beam gets 4.
                double height = Math.max(1.0, v.getFloat("beamHeight", 24f));
                SpellMakerUtil.spawnParticleLine(level, beam, base.m_82520_(0, 1.0, 0), base.m_82520_(0, height, 0),
                        (int) Math.max(4, height));
            }
        }
        // Clamped to at least 1 so the modulo never divides by zero. Because elapsed starts at 0,
        // the first pulse fires on the cast tick.
        int interval = Math.max(1, v.getInt("pulseIntervalTicks", 40));
        if (elapsed % interval == 0) pulse(level, v, base, interval);
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, beacon, base, elapsed + 1, duration), 1);
    }

    /**
     * Gives every player in range the buff for a little longer than one pulse, so it never lapses
     * while they stay near and wears off soon after they leave or the beacon falls.
     */
    private void pulse(ServerLevel level, ParamValues v, Vec3 base, int interval) {
        MobEffect effect = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("effect", "minecraft:speed"));
        // An unknown effect id gives no buff, but the beam is still drawn.
        if (effect == null) return;
        double radius = Math.max(0.5, v.getFloat("radius", 10f));
        int amplifier = Math.max(0, v.getInt("amplifier", 0));
        // A cube is queried first and then trimmed to a sphere below, so players in the cube's
        // corners are skipped.
        AABB box = new AABB(base.f_82479_ - radius, base.f_82480_ - radius, base.f_82481_ - radius,
                base.f_82479_ + radius, base.f_82480_ + radius, base.f_82481_ + radius);
        for (Player player : level.m_6443_(Player.class, box, p -> p.m_6084_())) {
            if (player.m_20182_().m_82554_(base) > radius) continue;
            // Ambient and without particles, like a real beacon's buff.
            player.m_7292_(new MobEffectInstance(effect, interval + 40, amplifier, true, false));
        }
    }
}
