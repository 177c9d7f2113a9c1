/*
 * Places between one and eight towers evenly around a point near the targeted enemy, then counts
 * down one tick at a time through a self-rescheduling `towerTick` chain before resolving every
 * tower. `cast` computes the ground-snapped tower positions once and hands the same list to each
 * tick, so placement never changes during the countdown. Each tick draws rings that grow denser as
 * time runs out, and a beacon sound rises in pitch every 20 ticks. When the countdown reaches its
 * total, `resolve` runs once per tower, in list order.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Places towers in a ring around the aimed point. When the countdown ends, each tower's damage is
 * multiplied and split among everyone standing inside it; a tower nobody stands in explodes for its full
 * damage on everyone within the explosion radius.
 */
public class SoakTowersSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to the `towerCount` parameter in `cast`, whatever value the spell was
     * configured with.
     */
    private static final int MAX_TOWERS = 8;

    @Override
    public String id() {
        return "soak_towers";
    }

    @Override
    public String displayName() {
        return "Soak Towers";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public List<ParamDef> params() {
        // `List.of` gives an unmodifiable list, so it is copied into an `ArrayList` before the
        // shared DoT, particle-slot and spell-only definitions are appended after the template's
        // own parameters.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Tower Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 16f, "Max Placement Range"),
                ParamDef.intParam("towerCount", 3, "Towers (capped at 8)"),
                ParamDef.floatParam("placementRadius", 5f, "Distance of Towers From the Aimed Point"),
                ParamDef.floatParam("towerRadius", 1.5f, "Tower Radius"),
                ParamDef.intParam("countdownTicks", 80, "Countdown Before Towers Resolve (ticks)"),
                ParamDef.floatParam("explosionRadius", 8f, "Unsoaked Tower Explosion Radius"),
                ParamDef.floatParam("explosionDamage", 14f, "Unsoaked Tower Explosion Damage"),
                ParamDef.floatParam("soakDamageMultiplier", 2f, "Soaked Damage Multiplier (split between soakers)")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When `tryBoundSpellOverride` reports that it handled the cast, nothing else runs: no
        // towers are placed and no countdown starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aim = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 16f));
        // The configured count is clamped to 1..8, so 0 or a negative value gives one tower and 12
        // gives eight.
        int towerCount = Math.min(MAX_TOWERS, Math.max(1, params.getInt("towerCount", 3)));
        // A lone tower gets a placement radius of 0, so it sits on the aimed point instead of
        // being pushed out along a random angle.
        float placementRadius = towerCount == 1 ? 0f : params.getFloat("placementRadius", 5f);
        // The random start angle rotates the whole ring; the spacing between towers stays fixed at
        // 2π divided by the tower count, for example 120 degrees each for three towers.
        double startAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;

        List<Vec3> towers = new ArrayList<>();
        for (int i = 0; i < towerCount; i++) {
            double angle = startAngle + (Math.PI * 2.0 * i / towerCount);
            Vec3 point = aim.m_82520_(Math.cos(angle) * placementRadius, 0, Math.sin(angle) * placementRadius);
            // Each ring point is passed through `groundSnap` before it is stored, so the rings and
            // the soak check use that returned position, not the raw offset point.
            towers.add(SpellMakerUtil.groundSnap(level, caster, point));
        }

        // At least one tick: with a total of 1, tick 0 draws the telegraph and tick 1 resolves.
        int countdownTicks = Math.max(1, params.getInt("countdownTicks", 80));
        towerTick(level, caster, params, towers, 0, countdownTicks);
    }

    private void towerTick(ServerLevel level, LivingEntity caster, ParamValues params,
            List<Vec3> towers, int tick, int total) {
        // If `caster.m_6084_()` returns false, the method returns before scheduling another tick,
        // so the chain ends and no tower ever resolves.
        if (!caster.m_6084_()) return;
        // Re-read on every tick and floored at 0.5, so both the drawn rings and the soak circle
        // are at least that wide.
        float towerRadius = Math.max(0.5f, params.getFloat("towerRadius", 1.5f));

        // Resolution is the last link in the chain: no further tick is scheduled after it.
        if (tick >= total) {
            for (Vec3 point : towers) resolve(level, caster, params, point, towerRadius);
            return;
        }

        // Drawn every third tick. The number of stacked rings grows from 1 toward 5, each ring
        // index times 0.6 being the vertical argument. With a total of 80 there is 1 ring at tick
        // 0, 3 at tick 40 and 5 at tick 79.
        if (tick % 3 == 0) {
            ParticleOptions p = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("particle", "minecraft:end_rod"));
            int density = 1 + (int) (5f * tick / total);
            for (Vec3 point : towers) {
                for (int ring = 0; ring < density; ring++) {
                    SpellMakerUtil.spawnParticleRing(level, p, point.m_82520_(0, ring * 0.6, 0), towerRadius, 10);
                }
            }
        }
        // Played at the first tower only, which always exists because the count is at least 1. The
        // pitch climbs from 1.0 at tick 0 toward just under 2.0 near the end.
        if (tick % 20 == 0) {
            SpellMakerUtil.playSoundId(level, towers.get(0),
                    "minecraft:block.beacon.ambient", 1.0f, 1.0f + (tick / (float) total));
        }

        DelayedTaskScheduler.schedule(
                () -> towerTick(level, caster, params, towers, tick + 1, total), 1);
    }

    private void resolve(ServerLevel level, LivingEntity caster, ParamValues params,
            Vec3 towerPos, float towerRadius) {
        String school = params.getString("school", "irons_spellbooks:holy");
        float explosionDamage = params.getFloat("explosionDamage", 14f);

        List<LivingEntity> soakers = new ArrayList<>();
        // The gathering radius is 1.5 larger than the tower, and then the horizontal distance is
        // checked exactly. An entity counts when its X/Z distance is within `towerRadius`,
        // whatever its height inside the gathered area.
        for (LivingEntity ent : SpellMakerUtil.gatherInRadius(level, towerPos, towerRadius + 1.5, caster)) {
            double dx = ent.m_20185_() - towerPos.f_82479_;
            double dz = ent.m_20189_() - towerPos.f_82481_;
            if (dx * dx + dz * dz <= towerRadius * towerRadius) soakers.add(ent);
        }

        // Towers resolve independently, so an entity standing where two towers overlap soaks both
        // and is damaged by each.
        if (!soakers.isEmpty()) {
            float boosted = explosionDamage
                    * params.getFloat("soakDamageMultiplier", 2f);
            // The boosted total is shared equally. With the defaults, 14 × 2 = 28 damage, so two
            // soakers take 14 each and four take 7 each.
            float split = boosted / soakers.size();
            for (LivingEntity ent : soakers) {
                SpellMakerUtil.applyDamage(level, caster, caster, ent, split, school, params);
            }
            SpellParticles.send(level, ParticleTypes.f_123747_,
                    towerPos.f_82479_, towerPos.f_82480_ + 1, towerPos.f_82481_, 1, 0, 0, 0, 0);
            SpellMakerUtil.playSoundId(level, towerPos,
                    "minecraft:block.beacon.deactivate", 1.2f, 1.2f);
        } else {
            // This is a separate, usually wider gather using `explosionRadius`. Every entity it
            // returns takes the full, unboosted explosion damage, with no split.
            List<LivingEntity> nearby = SpellMakerUtil.gatherInRadius(level, towerPos,
                    params.getFloat("explosionRadius", 8f), caster);
            for (LivingEntity ent : nearby) {
                SpellMakerUtil.applyDamage(level, caster, caster, ent, explosionDamage, school, params);
            }
            SpellParticles.send(level, ParticleTypes.f_123812_,
                    towerPos.f_82479_, towerPos.f_82480_ + 0.5, towerPos.f_82481_, 1, 0, 0, 0, 0);
            ParticleOptions burst = SpellMakerUtil.resolveParticle(
                    params.getResourceLocation("particle", "minecraft:end_rod"));
            // The burst is skipped when the particle id does not resolve, but the damage, the
            // fixed particle and the sound above and below still happen.
            if (burst != null) SpellMakerUtil.sendParticleBurst(level, towerPos.f_82479_, towerPos.f_82480_ + 1,
                    towerPos.f_82481_, params, burst);
            SpellMakerUtil.playSoundId(level, towerPos,
                    "minecraft:entity.generic.explode", 2f, 0.8f);
        }
    }
}
