/*
 * Casts a volley: once a shared entity-or-spell override declines the cast, it builds a local
 * frame from the caster's facing vector and spawns count CraftedImpactProjectile shots from one
 * point. Each shot's horizontal offset is spread evenly across the row width, while its vertical
 * offset follows a sine of its place in the row, so the row reads as a wave. Every shot starts at
 * the same origin and differs only in direction.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fires a horizontal row of shots whose vertical angles follow a sine wave across the row.
 * - Params:
 *   - school: String — Damage school
 *   - particle: ResourceLocation — Particle
 *   - mainVisual: ResourceLocation — Projectile visual (default item: snowball)
 *   - count: int — Max 24; minimum 2
 *   - rowSpreadDegrees: float — Horizontal row width
 *   - waves: float — Sine oscillations across the row
 *   - amplitudeDegrees: float — Vertical wave height
 *   - From SpellMakerUtil.entityAndSpellParams()
 */
public class WaveVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for the shot count; cast clamps to it and the count label in params() quotes it.
     */
    private static final int MAX_COUNT = 24;

    @Override
    public String id() {
        return "wave_volley";
    }

    @Override
    public String displayName() {
        return "Wave Volley";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared entity/spell params
        // are appended next.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2f, "Explosion Radius"),
                ParamDef.intParam("count", 11, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.floatParam("rowSpreadDegrees", 50f, "Horizontal Row Width (degrees)"),
                ParamDef.floatParam("waves", 1.5f, "Sine Cycles Across the Row"),
                ParamDef.floatParam("amplitudeDegrees", 15f, "Vertical Wave Height (degrees)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6f);
        float radius = values.getFloat("radius", 2f);
        String defaultSchool = values.getString("school", "irons_spellbooks:fire");
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        // When the override handles the cast it returns true and no volley is fired; damage,
        // radius, school and particle are read first only so they can be passed to it.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, defaultSchool, particle)) return;

        // Clamped to 2..MAX_COUNT: a request of 1 becomes 2, and 40 becomes 24.
        int count = Math.min(MAX_COUNT, Math.max(2, values.getInt("count", 11)));
        double rowSpreadRad = Math.toRadians(values.getFloat("rowSpreadDegrees", 50f));
        double waves = values.getFloat("waves", 1.5f);
        double amplitudeRad = Math.toRadians(values.getFloat("amplitudeDegrees", 15f));

        Vec3 forward = caster.m_20154_().m_82541_();
        // The side axis is perpendicular to forward and world up; aiming nearly straight up or
        // down makes that cross product almost vanish, so world X is used instead to keep a usable
        // axis.
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-4) side = forward.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        // Up is perpendicular to both side and forward, so the frame tilts with the caster's aim
        // instead of staying level.
        Vec3 up = side.m_82537_(forward).m_82541_();

        // Shots start half a block ahead of the cast origin, along the aim.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));
        for (int i = 0; i < count; i++) {
            // With 11 shots, i=0 gives -1, i=5 gives 0 and i=10 gives 1.
            double sweep = count == 1 ? 0 : 2.0 * i / (count - 1) - 1.0; // -1 .. 1
            double yaw = sweep * rowSpreadRad / 2.0;
            // Yaw spans half the row width on each side (50 degrees gives ±25). Pitch is
            // sin(sweep·π·waves) times the amplitude: with waves 1.5 and 15 degrees, the sweep -1
            // end tilts +15, the centre 0 and the sweep 1 end -15.
            double pitch = Math.sin(sweep * Math.PI * waves) * amplitudeRad;
            // The angles weight the three frame axes and the sum is normalised, so the direction
            // length does not depend on yaw or pitch.
            Vec3 dir = forward.m_82490_(Math.cos(yaw) * Math.cos(pitch))
                    .m_82549_(side.m_82490_(Math.sin(yaw)))
                    .m_82549_(up.m_82490_(Math.sin(pitch)))
                    .m_82541_();

            CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
            shot.configure(values);
            shot.setModelId(values.getString("mainVisualModel", ""));
            shot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Every shot gets the same two trailing launch arguments, so the shots differ only in
            // direction.
            shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0f);
            level.m_7967_(shot);
        }
    }
}
