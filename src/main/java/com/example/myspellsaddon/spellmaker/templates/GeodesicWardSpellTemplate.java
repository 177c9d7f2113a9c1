/*
 * Keeps a particle globe of great circles centred on the caster and, every scheduled tick, removes
 * projectiles inside it that the caster did not fire and pushes and damages enemies near its
 * surface. cast starts tick at elapsed 0 with a fresh HashMap. tick redraws the globe, runs
 * stopProjectiles and repel, then reschedules itself one tick later with elapsed + 1. It carries
 * the same map on, so per-entity hit cooldowns last for the whole ward. The centre is recomputed
 * from the caster each tick, which is what makes the globe move with them. The loop ends once
 * elapsed reaches the duration or the caster check at the top of tick fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geodesic Ward — a globe of great circles (a geodesic wireframe) surrounds the caster and moves
 * with them. While it lasts, projectiles from anyone else are stopped at its surface and enemies
 * that reach it are shoved back out, taking a jolt of damage once per cooldown.
 */
public class GeodesicWardSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "geodesic_ward"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Geodesic Ward"; }

    @Override
    public List<ParamDef> params() {
        // A mutable ArrayList is needed because the shared DoT and spell-only parameter groups are
        // appended after the template's own entries.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("globeParticle", "minecraft:end_rod", "Globe Particle"),
                ParamDef.particleParam("blockParticle", "minecraft:enchanted_hit", "Blocked Hit Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("radius", 2.5f, "Globe Radius"),
                ParamDef.intParam("greatCircles", 6, "Great Circles Drawn"),
                ParamDef.floatParam("spinSpeed", 2f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("durationTicks", 200, "Ward Duration (ticks)"),
                ParamDef.boolParam("blockProjectiles", true, "Stop Projectiles At the Surface"),
                ParamDef.floatParam("repelStrength", 0.8f, "Push Back Strength"),
                ParamDef.floatParam("touchDamage", 2f, "Damage To Enemies Touching the Globe"),
                ParamDef.intParam("hitCooldownTicks", 20, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override handles the cast, nothing else runs: no sound and no ward
        // loop.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.activate", 1.0f, 1.3f);
        // The duration is floored at 1, so a zero or negative setting still gives a single tick.
        // Each cast gets its own cooldown map, so two wards never share hit times.
        tick(level, caster, p, 0, Math.max(1, p.getInt("durationTicks", 200)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, int elapsed, int duration,
                      Map<UUID, Integer> hitTimes) {
        // This is the only exit from the self-rescheduling loop.
        if (!caster.m_6084_() || elapsed >= duration) return;
        Vec3 center = WireframeSpellUtil.middle(caster);
        // The radius is floored at 1 and re-read every tick. The same value drives the drawing,
        // the projectile cut-off and the repel search.
        double radius = Math.max(1f, p.getFloat("radius", 2.5f));
        // The globe is drawn only on even ticks (0, 2, 4, …), which halves the particle count. The
        // spin is elapsed × spinSpeed in degrees; for example, elapsed 10 at 2 deg/tick gives 20°.
        if (elapsed % 2 == 0) drawGlobe(level, p, center, radius, Math.toRadians(elapsed * p.getFloat("spinSpeed", 2f)));
        if (p.getBoolean("blockProjectiles", true)) stopProjectiles(level, caster, p, center, radius);
        repel(level, caster, p, center, radius, elapsed, hitTimes);
        // The lambda captures the same hitTimes map and duration, so state carries across ticks
        // without fields.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, elapsed + 1, duration, hitTimes), 1);
    }

    /** Great circles whose planes are spread evenly around the vertical, plus the equator. */
    private void drawGlobe(ServerLevel level, ParamValues p, Vec3 center, double radius, double spin) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("globeParticle", "minecraft:end_rod"));
        if (particle == null) return;
        // The count is clamped to 2..12: a setting of 20 draws 12 circles, and 1 draws 2.
        int circles = Math.max(2, Math.min(12, p.getInt("greatCircles", 6)));
        Vec3 up = new Vec3(0, 1, 0);
        for (int i = 0; i < circles; i++) {
            // The planes are spread over half a turn (π) because a great circle's plane repeats
            // after 180°. With 6 circles they sit 30° apart, all rotated by the current spin.
            double a = spin + Math.PI * i / circles;
            Vec3 across = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Each circle is spanned by a horizontal direction and straight up, so every one is a
            // vertical circle through the top and bottom of the globe, drawn with 16 points.
            WireframeSpellUtil.drawRing(level, particle, WireframeSpellUtil.circle(center, across, up, radius, 16, 0), 2, false);
        }
        // The extra ring lies in the plane of the x and z axes, so it is the horizontal equator,
        // with the spin passed as its starting offset.
        WireframeSpellUtil.drawRing(level, particle,
                WireframeSpellUtil.circle(center, new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius, 16, spin), 2, false);
    }

    /** Removes every projectile inside the globe that the caster did not fire. */
    private void stopProjectiles(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, double radius) {
        // This cube only bounds the sphere for the entity query; the exact spherical test follows
        // in the loop.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("blockParticle", "minecraft:enchanted_hit"));
        for (Projectile shot : level.m_6443_(Projectile.class, box, e -> e.m_6084_())) {
            Entity owner = shot.m_19749_();
            // Projectiles fired by the caster, and those in the cube's corners beyond the radius,
            // are skipped. A null or non-living owner passes both this check and the ally check,
            // so such projectiles are always stopped.
            if (owner == caster || shot.m_20182_().m_82554_(center) > radius) continue;
            if (owner instanceof LivingEntity livingOwner && DrawnSpellUtil.isAlly(caster, livingOwner)) continue;
            // The marker particle is optional: if it fails to resolve, the projectile is still
            // removed.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, shot.m_20182_(), shot.m_20182_().m_82520_(0, 0.3, 0), 3);
            shot.m_146870_();
            SpellMakerUtil.playSoundId(level, shot.m_20182_(), "minecraft:item.shield.block", 0.8f, 1.2f);
        }
    }

    private void repel(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, double radius,
                       int elapsed, Map<UUID, Integer> hitTimes) {
        // Strength and cooldown are floored at 0, but the damage is used as given.
        double strength = Math.max(0f, p.getFloat("repelStrength", 0.8f));
        int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 20));
        float damage = p.getFloat("touchDamage", 2f);
        String school = p.getString("school", "irons_spellbooks:holy");
        // The search reaches half a block past the surface, so enemies pressing against the
        // outside are caught as well.
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, radius + 0.5)) {
            // Y is zeroed so the push direction is purely horizontal.
            Vec3 out = new Vec3(e.m_20185_() - center.f_82479_, 0, e.m_20189_() - center.f_82481_);
            // An enemy standing exactly at the centre is pushed along the caster's facing.
            Vec3 dir = out.m_82556_() > 1.0e-4 ? out.m_82541_() : caster.m_20154_();
            // The push is applied on every tick, with only the damage gated by the cooldown. For
            // example, an enemy 2 blocks due east at strength 0.8 gets (0.8, 0.2, 0).
            e.m_20334_(dir.f_82479_ * strength, 0.2, dir.f_82481_ * strength);
            e.f_19864_ = true;
            // readyToHit is given the shared map, the current elapsed tick and the cooldown, and
            // decides whether this enemy takes damage now.
            if (WireframeSpellUtil.readyToHit(hitTimes, e, elapsed, cooldown)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            }
        }
    }
}
