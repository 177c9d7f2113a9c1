/*
 * Casts a bolt that runs forward from the caster along a flat, sideways sine-wave path, damaging
 * living entities near each path point, then hits the end point with an area blast two ticks
 * later. cast reads the values declared in params, clamps the segment count and walks the segments
 * in order. Each segment draws particles from the previous point to the current one and damages
 * entities in a box around the current point. The last point becomes the impact point for the
 * delayed task, which does nothing further if caster.m_6084_() is false by then.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class SerpentineLightningSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_SEGMENTS = 80;

    @Override
    public String id() {
        return "serpentine_lightning";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Serpentine Lightning";
    }

    @Override
    public List<ParamDef> params() {
        // Built as an ArrayList so the shared spell-only params can be appended; the defaults here
        // match the fallbacks cast passes to v.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:flash", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("travelDistance", 14.0f, "Travel Distance"),
                ParamDef.floatParam("startAmplitude", 2.5f, "Starting Lateral Amplitude"),
                ParamDef.floatParam("endAmplitude", 0.5f, "Ending Lateral Amplitude"),
                ParamDef.floatParam("startWavelength", 6.0f, "Starting Wavelength"),
                ParamDef.floatParam("endWavelength", 2.0f, "Ending Wavelength (Near Target)"),
                ParamDef.intParam("segments", 30, "Path Segments"),
                ParamDef.floatParam("segmentDamage", 3.0f, "Per-Segment Damage"),
                ParamDef.floatParam("impactDamage", 12.0f, "Final Impact Damage"),
                ParamDef.floatParam("impactRadius", 2.5f, "Final Impact Radius"),
                ParamDef.floatParam("collisionRadius", 1.0f, "Segment Collision Thickness")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override takes the cast, none of this template's path, damage or
        // impact runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 source = caster.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 look = caster.m_20154_();
        // Only look's first and third components are kept, with the middle (vertical) one set to
        // 0, so the whole path stays at the source's height.
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82541_();
        // Swapping forward's horizontal components and negating one gives a vector whose dot
        // product with forward is zero, so the wave swings at right angles to the travel
        // direction.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Either particle may resolve to null; bolt and impact are each checked before use, and
        // the damage still runs without them.
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions impact = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("impactParticle", "minecraft:flash"));

        double travel = v.getFloat("travelDistance", 14.0f);
        double startAmplitude = v.getFloat("startAmplitude", 2.5f);
        double endAmplitude = v.getFloat("endAmplitude", 0.5f);
        double startWavelength = v.getFloat("startWavelength", 6.0f);
        double endWavelength = v.getFloat("endWavelength", 2.0f);
        // Clamps the requested count into 4..80, so 2 becomes 4, 200 becomes 80 and the default
        // stays 30.
        int segments = Math.min(MAX_SEGMENTS, Math.max(4, v.getInt("segments", 30)));
        float hitRadius = v.getFloat("collisionRadius", 1.0f);
        Vec3 previous = source;

        // Starting at 1 puts the first point one step from the source, and index == segments gives
        // progress 1.0, the full travel distance.
        for (int index = 1; index <= segments; index++) {
            double progress = index / (double) segments;
            // Amplitude and wavelength both shift linearly along the path; with defaults at
            // progress 0.5 this gives amplitude 1.5, wavelength 4, distance 7 and wave = 1.5 *
            // sin(3.5π) = -1.5.
            double amplitude = startAmplitude + (endAmplitude - startAmplitude) * progress;
            double wavelength = startWavelength + (endWavelength - startWavelength) * progress;
            double distance = travel * progress;
            // Sideways offset of the sine wave at this distance along the path
            double wave = amplitude * Math.sin(Math.PI * 2.0 * distance / wavelength);
            Vec3 point = source.m_82520_(forward.f_82479_ * distance, 0.0, forward.f_82481_ * distance)
                    .m_82520_(right.f_82479_ * wave, 0.0, right.f_82481_ * wave);
            // previous is reassigned every pass, so the lambda below needs this per-segment copy
            // to draw from this segment's own start.
            Vec3 start = previous;
            if (bolt != null) {
                BranchingParticleUtil.drawPath(level, bolt, fraction -> start.m_165921_(point, fraction), 8);
            }
            // The box is hitRadius wide on each horizontal side but a fixed 1.5 up and down; boxes
            // of nearby points can overlap, so an entity may take segment damage more than once
            // per cast.
            List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
                    new AABB(point.f_82479_ - hitRadius, point.f_82480_ - 1.5, point.f_82481_ - hitRadius,
                            point.f_82479_ + hitRadius, point.f_82480_ + 1.5, point.f_82481_ + hitRadius),
                    target -> target != caster && target.m_6084_());
            for (LivingEntity target : hits) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        v.getFloat("segmentDamage", 3.0f),
                        v.getString("school", "irons_spellbooks:lightning"), false, 0, 0);
            }
            previous = point;
        }

        // segments is at least 4, so this is always the final computed path point, never the
        // source.
        Vec3 impactPoint = previous;
        // impactRadius and impactDamage are read from v when the task runs, two ticks after the
        // path is finished.
        DelayedTaskScheduler.schedule(() -> {
            if (!caster.m_6084_()) return;
            if (impact != null) {
                SpellParticles.send(level, impact, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_,
                        90, 1.5, 1.0, 1.5, 0.1);
            }
            BranchingParticleUtil.damageArea(level, caster, impactPoint, v.getFloat("impactRadius", 2.5f),
                    v.getFloat("impactDamage", 12.0f),
                    v.getString("school", "irons_spellbooks:lightning"));
        }, 2);
    }
}
