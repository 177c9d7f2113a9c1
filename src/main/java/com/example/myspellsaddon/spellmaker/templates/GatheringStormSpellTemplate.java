/*
 * Builds a hold-to-cast lightning spell around one visual cloud per caster. Each cast call during
 * a hold reads the pulse count from HoldTracker, creates or reuses the caster's cloud, and
 * schedules a few short re-aiming steps that move it and emit particles sized by that count. When
 * the hold ends, HoldTracker calls strike with a pulse count. Strike drops the cloud from the
 * shared map, then schedules one bolt every two ticks at enemies or random ground spots beneath
 * it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** "Gathering Storm" (Hold, Release to Strike): a cloud forms overhead at the aimed spot and
 * swells with each pulse while the caster holds. On release, lightning strikes under it; the
 * bolt count (up to maxStrikes) and the spread grow with each pulse held. */
public class GatheringStormSpellTemplate implements SpellMakerTemplate {
    /**
     * Maps each caster's UUID to their current cloud. Being static, it is shared by every use of
     * this template. Entries are added in cast and removed in strike.
     */
    private static final Map<UUID, SpellVisualProp> CLOUDS = new HashMap<>();

    @Override
    public String id() {
        return "gathering_storm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Gathering Storm (Hold, Release to Strike)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 240;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:gray_wool", "Cloud Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.floatParam("baseRadius", 2f, "Cloud Radius on the First Pulse"),
                ParamDef.floatParam("radiusPerPulse", 0.6f, "Extra Radius per Pulse"),
                ParamDef.intParam("maxStrikes", 12, "Max Strikes"),
                ParamDef.floatParam("strikeDamage", 7f, "Strike Damage")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    private static Vec3 cloudSpot(ServerLevel level, LivingEntity caster, ParamValues p) {
        // The cloud hovers 8 blocks above the ground point the caster looks at, within the range
        // parameter. Strike later lowers this spot by 6 before snapping to ground.
        return DrawnSpellUtil.groundLookPoint(level, caster, p.getFloat("range", 32f)).m_82520_(0, 8, 0);
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        UUID casterId = caster.m_20148_();
        // The returned pulse count sizes the cloud. The callback's int argument becomes the pulse
        // count that strike uses for bolt count and spread.
        int pulse = HoldTracker.pulse(caster, id(), 15, tick -> strike(level, caster, p, tick));

        SpellVisualProp storm = CLOUDS.get(casterId);
        // A new cloud is spawned when none is stored or the stored one fails the m_6084_ check, so
        // a lost cloud is replaced mid-hold. Its lifetime of maxHoldTicks + 40 is 280 ticks.
        if (storm == null || !storm.m_6084_()) {
            storm = SpellVisualProp.spawn(level, cloudSpot(level, caster, p), p, "mainVisual",
                    "minecraft:gray_wool", maxHoldTicks() + 40);
            CLOUDS.put(casterId, storm);
        }
        // Example: at pulse 5 with defaults, swell = 2 + 5 × 0.6 = 5.0. That gives 15 cloud
        // particles spread 3.0 horizontally.
        double swell = p.getFloat("baseRadius", 2f) + pulse * p.getFloat("radiusPerPulse", 0.6f);
        final SpellVisualProp cloud = storm;
        // The cloud follows the aim as the caster turns.
        for (int i = 0; i < 10; i += 2) {
            DelayedTaskScheduler.schedule(() -> {
                if (!cloud.m_6084_()) return;
                Vec3 spot = cloudSpot(level, caster, p);
                cloud.place(spot, new Vec3(1, 0, 0));
                SpellParticles.send(level, ParticleTypes.f_123796_, spot.f_82479_,
                        spot.f_82480_, spot.f_82481_, (int) (swell * 3), swell * 0.6,
                        0.3, swell * 0.6, 0.0);
                SpellParticles.send(level, ParticleTypes.f_175830_, spot.f_82479_,
                        spot.f_82480_ - 0.5, spot.f_82481_, 2, swell * 0.5, 0.2, swell * 0.5, 0.0);
            }, i);
        }
        // The rain sound plays only on pulses divisible by 3, at the cloud's position.
        if (pulse % 3 == 0) {
            SpellMakerUtil.playSoundId(level, storm.m_20182_(), "minecraft:weather.rain.above", 1f, 0.6f);
        }
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues p, int pulses) {
        // Removing the entry here means the next hold spawns a fresh cloud. When nothing is
        // stored, the spot is recomputed from the current aim.
        SpellVisualProp cloud = CLOUDS.remove(caster.m_20148_());
        Vec3 spot = cloud != null ? cloud.m_20182_() : cloudSpot(level, caster, p);
        if (cloud != null) cloud.m_146870_();
        double swell = p.getFloat("baseRadius", 2f) + pulses * p.getFloat("radiusPerPulse", 0.6f);
        // Snapping starts from 6 below the cloud, which is about 2 above the looked-at ground
        // point.
        Vec3 ground = SpellMakerUtil.groundSnap(level, caster, spot.m_82492_(0, 6, 0));
        // Strike points: random enemies under the storm, else random spots under it.
        List<LivingEntity> under = DrawnSpellUtil.enemiesNear(level, caster, ground, swell + 1);
        // Example: 5 pulses with maxStrikes 12 gives 5 bolts, and 20 pulses gives 12. A pulse
        // count of 0 gives no bolts at all.
        int strikes = Math.min(pulses, Math.max(1, p.getInt("maxStrikes", 12)));
        String school = p.getString("school", "irons_spellbooks:lightning");
        for (int i = 0; i < strikes; i++) {
            // Each bolt picks independently, so one enemy can be chosen several times. With no
            // enemies, each point is offset randomly within ±swell on x and z, raised by 2, then
            // snapped to ground.
            final Vec3 at = under.isEmpty()
                    ? SpellMakerUtil.groundSnap(level, caster, ground.m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * swell * 2, 2,
                    (level.f_46441_.m_188500_() - 0.5) * swell * 2))
                    : under.get(level.f_46441_.m_188503_(under.size())).m_20182_();
            // Bolts are spaced 2 ticks apart (delays 0, 2, 4, …). Damage within 1.8 of each point
            // is applied even when bolt creation returns null.
            DelayedTaskScheduler.schedule(() -> {
                LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
                    bolt.m_20874_(true);
                    level.m_7967_(bolt);
                }
                for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, at, 1.8)) {
                    victim.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, victim,
                            p.getFloat("strikeDamage", 7f), school, p);
                }
            }, i * 2);
        }
    }
}
