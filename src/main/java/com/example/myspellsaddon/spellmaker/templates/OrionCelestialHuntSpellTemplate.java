/*
 * Marks three star points in an arc around a point chosen near an enemy, links them with particle
 * beams, and deals one area hit at the center. It then fires a series of delayed single-target
 * hits that start from the first star. cast builds the star list and draws the one-time visuals,
 * then calls fireHunter. fireHunter fires one shot and reschedules itself through
 * DelayedTaskScheduler with shot + 1 until arrowCount is reached or the caster fails m_6084_. The
 * center, star list and beam particle are computed once in cast and reused by every shot.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class OrionCelestialHuntSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "orion_celestial_hunt"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Orion's Celestial Hunt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Particle"),
            ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Constellation Beam"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("constellationRadius", 6f, "Constellation Radius"),
            ParamDef.floatParam("starHeight", 2f, "Star Height"),
            ParamDef.floatParam("starDamage", 4f, "Star Pulse Damage"),
            ParamDef.floatParam("arrowDamage", 15f, "Hunter Arrow Damage"),
            ParamDef.intParam("arrowCount", 3, "Hunter Arrows"),
            ParamDef.intParam("arrowDelayTicks", 8, "Arrow Delay")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The center search uses a fixed 18 rather than a range parameter.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18f);
        ParticleOptions starParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("starParticle", "minecraft:end_rod"));
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:electric_spark"));

        List<Vec3> stars = new ArrayList<>();
        double radius = values.getFloat("constellationRadius", 6f);
        // Stars start at -π/2 and step by 0.45π, so they sit at -90°, -9° and 72° on a circle of
        // constellationRadius, forming a partial arc rather than a full ring.
        for (int index = 0; index < 3; index++) {
            double angle = -Math.PI / 2.0 + index * Math.PI * 0.45;
            // Each star is raised by starHeight above the center.
            stars.add(center.m_82520_(Math.cos(angle) * radius, values.getFloat("starHeight", 2f), Math.sin(angle) * radius));
        }
        // A star particle that fails to resolve only skips the star bursts; beams, damage and
        // shots still run.
        if (starParticle != null) {
            for (Vec3 star : stars) {
                SpellParticles.send(level, starParticle, star.f_82479_, star.f_82480_, star.f_82481_, 30, 0.25, 0.25, 0.25, 0.03);
            }
        }
        // Beams join consecutive stars only, giving two segments for three stars; the last star is
        // not linked back to the first.
        for (int index = 0; index < stars.size() - 1; index++) {
            Vec3 from = stars.get(index);
            Vec3 to = stars.get(index + 1);
            if (beamParticle != null) {
                BranchingParticleUtil.drawPath(level, beamParticle, t -> from.m_165921_(to, t), 18);
            }
        }
        // The area hit uses 0.55 of the constellation radius, 3.3 blocks at the default 6. It
        // happens once, before any hunter shot.
        BranchingParticleUtil.damageArea(level, caster, center, radius * 0.55f, values.getFloat("starDamage", 4f),
            values.getString("school", "irons_spellbooks:evocation"));
        fireHunter(level, caster, values, center, stars, beamParticle, 0);
    }

    private void fireHunter(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, List<Vec3> stars, ParticleOptions beamParticle, int shot) {
        // arrowCount is read on every call; with the default 3 the shots are numbered 0, 1 and 2,
        // and the fourth call returns.
        if (!caster.m_6084_() || shot >= values.getInt("arrowCount", 3)) return;

        // Every shot starts one block above the first star.
        Vec3 origin = stars.get(0).m_82520_(0, 1, 0);
        // Targets are searched in a 20 × 12 × 20 box around the center, excluding the caster and
        // any entity failing m_6084_. The first entity the query returns is hit, which is not
        // chosen by distance.
        LivingEntity target = level.m_6443_(LivingEntity.class,
            new AABB(center.f_82479_ - 10, center.f_82480_ - 6, center.f_82481_ - 10,
                     center.f_82479_ + 10, center.f_82480_ + 6, center.f_82481_ + 10),
            entity -> entity != caster && entity.m_6084_()).stream().findFirst().orElse(null);
        // When no target is found the shot is skipped, but the next call is still scheduled, so
        // the shot count and timing stay unchanged.
        if (target != null) {
            Vec3 aim = target.m_146892_();
            if (beamParticle != null) {
                BranchingParticleUtil.drawPath(level, beamParticle, t -> origin.m_165921_(aim, t), 20);
            }
            // Unlike the star pulse, this call passes explicit false, 0, 0 arguments instead of
            // values.
            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("arrowDamage", 15f),
                values.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
        }
        // The delay is clamped to at least one tick; with the default 8, the three shots fire 0, 8
        // and 16 ticks after the cast.
        DelayedTaskScheduler.schedule(() -> fireHunter(level, caster, values, center, stars, beamParticle, shot + 1), Math.max(1, values.getInt("arrowDelayTicks", 8)));
    }
}
