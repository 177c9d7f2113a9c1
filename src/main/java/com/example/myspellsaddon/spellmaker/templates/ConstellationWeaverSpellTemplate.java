/*
 * Scatters a ring of stars around a point found by DrawnSpellUtil, then draws the edge from each
 * star to the next as a loop, one edge per delay. Each edge damages at most one living entity near
 * it. After the last edge, a burst at every star is followed by area damage centred on the first
 * star. The star list is built once in cast and shared unchanged by every scheduled weave call,
 * which holds the current edge index.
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

public class ConstellationWeaverSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "constellation_weaver"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONSTELLATION; }
    @Override public String displayName() { return "Constellation Weaver"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Particle"),
                ParamDef.particleParam("lineParticle", "minecraft:electric_spark", "Constellation Line"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("starCount", 8, "Star Count"),
                ParamDef.floatParam("radius", 8.0f, "Constellation Radius"),
                ParamDef.floatParam("lineDamage", 7.0f, "Line Damage"),
                ParamDef.floatParam("shatterDamage", 20.0f, "Shatter Damage"),
                ParamDef.intParam("fireDelayTicks", 10, "Line Fire Delay")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0f);
        var star = SpellMakerUtil.resolveParticle(p.getResourceLocation("starParticle", "minecraft:end_rod"));
        var line = SpellMakerUtil.resolveParticle(p.getResourceLocation("lineParticle", "minecraft:electric_spark"));
        // The star count is clamped to 3..16, so the loop always has at least a triangle.
        int n = Math.max(3, Math.min(16, p.getInt("starCount", 8)));
        double radius = p.getFloat("radius", 8f);
        List<Vec3> stars = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The stars are evenly spaced around the circle, each pushed forward by up to 0.35
            // radians of random jitter.
            double angle = i * Math.PI * 2 / n + level.f_46441_.m_188500_() * 0.35;
            // With radius 8, each star sits 5.2 to 8 blocks out horizontally as the random factor
            // goes from 0 to 1.
            double dist = radius * (0.65 + level.f_46441_.m_188500_() * 0.35);
            // Each star is raised 1 to 4 blocks above the centre.
            Vec3 pos = center.m_82520_(Math.cos(angle) * dist, 1.0 + level.f_46441_.m_188500_() * 3.0, Math.sin(angle) * dist);
            stars.add(pos);
            if (star != null) SpellParticles.send(level, star, pos.f_82479_, pos.f_82480_, pos.f_82481_, 45, .2,.2,.2, .02);
        }
        weave(level, caster, p, stars, line, 0);
    }

    private void weave(ServerLevel level, LivingEntity caster, ParamValues p, List<Vec3> stars, ParticleOptions line, int i) {
        if (!caster.m_6084_()) return;
        if (i < stars.size()) {
            // The modulo joins the last star back to star 0, so n stars give n edges and a closed
            // loop.
            Vec3 a = stars.get(i), b = stars.get((i + 1) % stars.size());
            if (line != null) BranchingParticleUtil.drawPath(level, line, t -> a.m_165921_(b, t), 20);
            // Hit the first living entity in the padded box around this line.
            var target = level.m_6443_(LivingEntity.class, new AABB(Math.min(a.f_82479_, b.f_82479_) - 1.5, Math.min(a.f_82480_, b.f_82480_) - 1.5, Math.min(a.f_82481_, b.f_82481_) - 1.5, Math.max(a.f_82479_, b.f_82479_) + 1.5, Math.max(a.f_82480_, b.f_82480_) + 1.5, Math.max(a.f_82481_, b.f_82481_) + 1.5), e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);
            if (target != null) SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("lineDamage", 7f), p.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
            // The next edge follows after at least one tick. With 8 stars and a 10-tick delay,
            // edges fire at ticks 0 to 70 and the shatter comes at tick 80.
            DelayedTaskScheduler.schedule(() -> weave(level, caster, p, stars, line, i + 1), Math.max(1, p.getInt("fireDelayTicks", 10)));
            return;
        }
        // This is reached only once i equals the star count, so the shatter follows the last edge,
        // and it is centred on the first star, not the cast centre.
        Vec3 core = stars.get(0);
        if (line != null) for (Vec3 s : stars) SpellParticles.send(level, line, s.f_82479_, s.f_82480_, s.f_82481_, 35, .4,.4,.4,.03);
        // The shatter reuses the constellation radius as its damage area.
        BranchingParticleUtil.damageArea(level, caster, core, p.getFloat("radius", 8f), p.getFloat("shatterDamage", 20f), p.getString("school", "irons_spellbooks:evocation"));
    }
}
