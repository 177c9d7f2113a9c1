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

/**
 * PoseidonTridentJudgmentSpellTemplate - three parallel prongs shoot out
 * along the caster's horizontal facing, narrowing slightly toward their far
 * ends; a short beat later a burst lands at the point ahead where they
 * converge and damages everything around it.
 *
 * <p><b>Technical notes:</b>
 * <ul>
 *   <li>Each prong is a straight line of {@link ParticleOptions} drawn along
 *       its whole length via {@link BranchingParticleUtil#drawPath}, plus a
 *       {@link LivingEntity} scan in a box around each prong's path (so the
 *       torrent itself already clips anything in it, independently of the
 *       final converge hit).</li>
 *   <li>One deferred convergence step ends in
 *       {@link BranchingParticleUtil#damageArea} at the shared endpoint of
 *       the prongs.</li>
 * </ul>
 *
 * <ul>
 *   <li>{@code prongParticle} - particle trailing each prong's torrent
 *       (default: {@code minecraft:electric_spark}).</li>
 *   <li>{@code convergeParticle} - particle burst at the meeting point
 *       (default: {@code minecraft:splash}).</li>
 *   <li>{@code school} - school used for every hit (default:
 *       {@code irons_spellbooks:ice}).</li>
 *   <li>{@code prongSpacing} - gap between neighbouring prongs
 *       (default {@code 3.0}).</li>
 *   <li>{@code prongRange} - blocks each prong stretches out
 *       (default {@code 14.0}).</li>
 *   <li>{@code prongDamage} - damage each prong deals to every entity it
 *       touches (default {@code 7.0}).</li>
 *   <li>{@code convergeDelayTicks} - wait between "prongs arrive" and
 *       "the burst lands" (default 5 ticks, at least 1).</li>
 *   <li>{@code convergeRadius} - AoE radius at the meeting point (default
 *       {@code 4.5}).</li>
 *   <li>{@code convergeDamage} - flat AoE damage at the meeting point
 *       (default {@code 25.0}).</li>
 * </ul>
 */
public class PoseidonTridentJudgmentSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "poseidon_trident_judgment";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Poseidon's Trident Judgment";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.particleParam("prongParticle", "minecraft:electric_spark", "Prong Torrent Particle"),
                ParamDef.particleParam("convergeParticle", "minecraft:splash", "Convergence Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("prongSpacing", 3F, "Prong Spacing"),
                ParamDef.floatParam("prongRange", 14F, "Prong Range"),
                ParamDef.floatParam("prongDamage", 7F, "Per-Prong Damage"),
                ParamDef.intParam("convergeDelayTicks", 5, "Convergence Delay"),
                ParamDef.floatParam("convergeRadius", 4.5F, "Convergence Radius"),
                ParamDef.floatParam("convergeDamage", 25F, "Convergence Damage")));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, no prongs or burst are produced.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        ParticleOptions prongParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("prongParticle", "minecraft:electric_spark"));
        ParticleOptions convergeParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("convergeParticle", "minecraft:splash"));
        String school = params.getString("school", "irons_spellbooks:ice");

        // Prongs fire from 1.2 above the caster's feet, roughly chest height, and stay at that
        // height along their length.
        Vec3 origin = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 look = caster.m_20154_();
        // Unlike the other templates, a straight-up or straight-down look is not guarded, so a
        // zero horizontal vector goes into the normalise.
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // Right vector is perpendicular to forward on the horizontal plane.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        double spacing = params.getFloat("prongSpacing", 3F);
        double range = params.getFloat("prongRange", 14F);
        float prongDamage = params.getFloat("prongDamage", 7F);

        // All prongs converge toward this endpoint.
        Vec3 convergePoint = origin.m_82520_(forward.f_82479_ * range, 0, forward.f_82481_ * range);

        // side -1, 0, 1 gives the left, centre and right prongs; the centre prong has zero lateral
        // offset at both ends.
        for (int side = -1; side <= 1; side++) {
            Vec3 prongStart = origin.m_82520_(right.f_82479_ * spacing * side, 0, right.f_82481_ * spacing * side);
            // Outer prongs end at 15% of their starting offset, so with spacing 3 they narrow from
            // 3 blocks off-centre to 0.45 around the converge point.
            Vec3 prongEnd = convergePoint.m_82520_(right.f_82479_ * spacing * side * 0.15, 0,
                    right.f_82481_ * spacing * side * 0.15);

            if (prongParticle != null) {
                BranchingParticleUtil.drawPath(level, prongParticle,
                        t -> prongStart.m_165921_(prongEnd, t), 28);
            }

            // The hit box is the prong's XZ bounding box padded by 1.2, and 4 blocks tall around
            // the origin; only entities whose body comes within 1.2 horizontally of the prong's
            // line are kept.
            List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
                    new AABB(Math.min(prongStart.f_82479_, prongEnd.f_82479_) - 1.2, origin.f_82480_ - 2,
                                    Math.min(prongStart.f_82481_, prongEnd.f_82481_) - 1.2,
                                    Math.max(prongStart.f_82479_, prongEnd.f_82479_) + 1.2, origin.f_82480_ + 2,
                                    Math.max(prongStart.f_82481_, prongEnd.f_82481_) + 1.2),
                    e -> e != caster && e.m_6084_()
                            && horizontalDistanceToSegment(e.m_20182_(), prongStart, prongEnd) <= 1.2 + e.m_20205_() / 2);
            // Boxes of neighbouring prongs overlap, so one entity can take prongDamage from more
            // than one prong in the same cast.
            for (LivingEntity target : hits) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, prongDamage, school, false, 0, 0);
            }
        }

        // After a short deferred beat, one burst lands at the shared endpoint.
        int convergeDelay = Math.max(1, params.getInt("convergeDelayTicks", 5));
        DelayedTaskScheduler.schedule(() -> {
            // If the caster died during the delay, the burst is skipped entirely.
            if (!caster.m_6084_()) {
                return;
            }
            if (convergeParticle != null) {
                // 160 particles spread 2.5 horizontally and 1.5 vertically, raised 0.5 above the
                // converge point.
                SpellParticles.send(level, convergeParticle, convergePoint.f_82479_, convergePoint.f_82480_ + 0.5,
                        convergePoint.f_82481_, 160, 2.5, 1.5, 2.5, 0.1);
            }
            BranchingParticleUtil.damageArea(level, caster, convergePoint,
                    params.getFloat("convergeRadius", 4.5F), params.getFloat("convergeDamage", 25F), school);
        }, convergeDelay);
    }

    private static double horizontalDistanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double lenSq = dx * dx + dz * dz;
        double t = lenSq > 0 ? ((p.f_82479_ - a.f_82479_) * dx + (p.f_82481_ - a.f_82481_) * dz) / lenSq : 0;
        t = Math.max(0, Math.min(1, t));
        double ox = p.f_82479_ - (a.f_82479_ + dx * t);
        double oz = p.f_82481_ - (a.f_82481_ + dz * t);
        return Math.sqrt(ox * ox + oz * oz);
    }
}
