/*
 * Spins a single ring around the caster, or around the point where the caster stood at cast time.
 * Each tick recomputes the ring's centre, its wobbling normal and its spin phase, draws it, and on
 * check ticks damages entities within tube thickness of the circle. The hit-time map and the
 * cast-time anchor are created in cast and passed unchanged through every rescheduled tick. All
 * settings are read again from p on each tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Torus Ring — a halo that circles the caster at chest height, spinning in its own plane while its
 * tilt wobbles back and forth. Anything within the ring's tube thickness takes damage, once per
 * cooldown.
 */
public class TorusRingSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "torus_ring"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Torus Ring"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("ringParticle", "minecraft:soul_fire_flame", "Ring Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("ringRadius", 3f, "Ring Radius"),
                ParamDef.floatParam("tubeThickness", 0.6f, "Ring Tube Thickness (collision)"),
                ParamDef.intParam("ringPoints", 24, "Ring Segments"),
                ParamDef.floatParam("spinSpeed", 12f, "Spin Speed (deg/tick)"),
                ParamDef.floatParam("wobbleDegrees", 25f, "Wobble Tilt (degrees)"),
                ParamDef.floatParam("wobbleSpeed", 6f, "Wobble Speed (deg/tick)"),
                ParamDef.boolParam("followCaster", true, "Follow Caster (false = stays planted)"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks)"),
                ParamDef.floatParam("touchDamage", 3f, "Damage Per Contact"),
                ParamDef.intParam("damageIntervalTicks", 2, "Contact Check Interval (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 12, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // Captured once; only used when the ring does not follow the caster.
        Vec3 anchor = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);
        // The chime plays once, at the anchor.
        SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.amethyst_block.chime", 1.0f, 0.8f);
        // Duration is at least 1, and a new map per cast keeps cooldowns separate between casts.
        tick(level, caster, p, anchor, 0, Math.max(1, p.getInt("durationTicks", 120)), new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 anchor,
                      int elapsed, int duration, Map<UUID, Integer> hitTimes) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        // followCaster is re-read every tick. When it is true, the centre is rebuilt from the
        // caster's current position and height, so the ring moves with them.
        Vec3 center = p.getBoolean("followCaster", true)
                ? caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0) : anchor;
        double radius = Math.max(0.5f, p.getFloat("ringRadius", 3f));
        // The wobble swings the ring's normal away from straight up, its lean direction slowly
        // circling, so the halo rocks like a settling coin.
        double wobble = Math.toRadians(p.getFloat("wobbleDegrees", 25f))
                * Math.sin(Math.toRadians(elapsed * p.getFloat("wobbleSpeed", 6f)));
        // The lean direction advances 0.05 radians per tick, about one full circle every 126
        // ticks.
        double leanDir = elapsed * 0.05;
        // With zero wobble the normal is (0, 1, 0), so the ring lies flat. For any angles the
        // components already have unit length, so normalising changes nothing but rounding.
        Vec3 normal = new Vec3(Math.sin(wobble) * Math.cos(leanDir), Math.cos(wobble), Math.sin(wobble) * Math.sin(leanDir)).m_82541_();
        Vec3 u = WireframeSpellUtil.perpendicular(normal);
        Vec3 w = normal.m_82537_(u).m_82541_();
        // The spin only shifts where the ring's points start. The collision test uses just the
        // centre, normal and radius, so spin affects the drawing and not the hits.
        double spin = Math.toRadians(elapsed * p.getFloat("spinSpeed", 12f));
        Vec3[] ring = WireframeSpellUtil.circle(center, u, w, radius, Math.max(6, p.getInt("ringPoints", 24)), spin);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("ringParticle", "minecraft:soul_fire_flame"));
        WireframeSpellUtil.drawRing(level, particle, ring, 2, true);

        // With the default of 2, contact is checked on every other tick.
        if (elapsed % Math.max(1, p.getInt("damageIntervalTicks", 2)) == 0) {
            double thickness = Math.max(0.05f, p.getFloat("tubeThickness", 0.6f));
            List<LivingEntity> touching = new ArrayList<>();
            // The pre-filter radius is 3 + 0.6 + 1.0 = 4.6 with the defaults. The exact test below
            // decides who is touching.
            for (LivingEntity e : WireframeSpellUtil.near(level, caster, center, radius + thickness + 1.0)) {
                // The entity's middle must lie within thickness of the circle itself, so standing
                // at the centre of the ring is not a hit.
                if (WireframeSpellUtil.distanceToCircle(WireframeSpellUtil.middle(e), center, normal, radius) <= thickness) {
                    touching.add(e);
                }
            }
            // Cooldown is clamped to 0 or more. hitAll uses hitTimes and elapsed to skip entities
            // hit too recently.
            WireframeSpellUtil.hitAll(level, caster, p, touching, hitTimes, elapsed,
                    Math.max(0, p.getInt("hitCooldownTicks", 12)), p.getFloat("touchDamage", 3f),
                    p.getString("school", "irons_spellbooks:holy"));
        }
        // anchor is passed on unchanged, so a planted ring stays exactly where the caster stood at
        // cast time.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, anchor, elapsed + 1, duration, hitTimes), 1);
    }
}
