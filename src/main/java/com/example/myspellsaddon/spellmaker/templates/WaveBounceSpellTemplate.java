/*
 * Fires a horizontal fan of CraftedWaveBounceProjectile instances from just in front of the
 * caster's eyes, unless tryEntityOrSpellOverride handles the cast. The override receives the
 * damage, radius, school and particle resolved here. Every projectile gets configure(p) with the
 * full parameter set, so settings such as amplitude and frequency reach the projectile through
 * that call and are not read here.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedWaveBounceProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class WaveBounceSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "wave_bounce";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Wave Bounce";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("projectileCount", 5, "Projectile Count"),
                ParamDef.floatParam("spreadAngle", 30.0f, "Spread Angle (degrees)"),
                ParamDef.floatParam("projectileSpeed", 0.5f, "Projectile Speed (slow)"),
                ParamDef.floatParam("amplitude", 0.4f, "Wave Amplitude"),
                ParamDef.floatParam("frequency", 0.3f, "Wave Frequency"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        float damage = p.getFloat("damage", 10.0f);
        float radius = p.getFloat("radius", 2.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));

        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, damage, radius, school, particle)) {
            return;
        }

        // The projectile count is clamped to the range 1 to 40, so zero, negative or very large
        // values still produce a bounded fan.
        int count = Mth.m_14045_(p.getInt("projectileCount", 5), 1, 40);
        float spreadAngle = p.getFloat("spreadAngle", 30.0f);
        float speed = p.getFloat("projectileSpeed", 0.5f);
        Vec3 look = caster.m_20154_();
        Vec3 spawn = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        // The side vector is built from the horizontal parts of the look vector, so the fan
        // spreads sideways while keeping the look's pitch.
        Vec3 perpendicular = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();

        for (int i = 0; i < count; i++) {
            // t runs from 0 to 1 across the fan. With count 5 and a 30° spread it is 0, 0.25, 0.5,
            // 0.75 and 1, giving yaws of -15°, -7.5°, 0°, 7.5° and 15°. A single projectile uses
            // 0.5, which points straight ahead.
            double t = count == 1 ? 0.5 : (double) i / (double) (count - 1);
            double yaw = Math.toRadians((t - 0.5) * spreadAngle);
            // This rotates the look vector by yaw toward the side vector, then normalizes the
            // result so that the speed argument alone sets the launch speed.
            Vec3 direction = look.m_82490_(Math.cos(yaw)).m_82549_(perpendicular.m_82490_(Math.sin(yaw))).m_82541_();

            CraftedWaveBounceProjectile projectile = new CraftedWaveBounceProjectile(level, caster);
            // Each projectile is configured and positioned before m_7967_ adds it to the level.
            projectile.configure(p);
            projectile.setModelId(p.getString("mainVisualModel", ""));
            projectile.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            // Each projectile is launched along its fan direction at projectileSpeed, with the
            // final argument 0.
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0F);
            level.m_7967_(projectile);
        }
    }
}
