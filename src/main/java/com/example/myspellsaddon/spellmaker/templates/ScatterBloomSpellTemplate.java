/*
 * Fires a ring of impact projectiles upward from the caster in a fountain-shaped cone. Unless an
 * entity or spell override takes over, cast spreads the shots evenly around a vertical axis with
 * random jitter, tilts each one off vertical by a random fraction of the cone, and spawns each as
 * a CraftedImpactProjectile configured from the same params.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ScatterBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on shots; the lower bound of 2 is applied in cast.
     */
    private static final int MAX_COUNT = 32;

    @Override
    public String id() { return "scatter_bloom"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Scatter Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2f, "Explosion Radius"),
                ParamDef.intParam("count", 12, "Number of Shots (capped at 32)"),
                ParamDef.floatParam("launchConeDegrees", 25f, "Fountain Cone Half-Angle From Vertical"),
                ParamDef.floatParam("power", 1.3f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Appends the shared entity and spell override definitions read by
        // tryEntityOrSpellOverride in cast.
        defs.addAll(SpellMakerUtil.entityAndSpellParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The particle is resolved before the override check because the override call takes it
        // along with damage, radius and school.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 5f), params.getFloat("radius", 2f),
                params.getString("school", "irons_spellbooks:fire"), particle)) return;

        // Clamps to 2..32, so count 1 becomes 2 and count 40 becomes 32.
        int count = Math.min(MAX_COUNT, Math.max(2, params.getInt("count", 12)));
        double cone = Math.toRadians(params.getFloat("launchConeDegrees", 25f));
        // Floored at 0.1 so a zero or negative power still launches the shots.
        float power = Math.max(0.1f, params.getFloat("power", 1.3f));
        // Shots start at 60% of the caster's height above its position.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);
        for (int i = 0; i < count; i++) {
            // Base azimuth steps evenly around the circle, so count 12 gives 30° steps, plus up to
            // 0.4 rad of random jitter that can push a shot toward its neighbour's slot.
            double azimuth = (Math.PI * 2.0 * i / count) + level.f_46441_.m_188500_() * 0.4;
            // Tilt from vertical is 40% to 100% of the cone; the default 25° gives 10° to 25°.
            double tilt = cone * (0.4 + level.f_46441_.m_188500_() * 0.6);
            // Spherical direction with y as the vertical axis: cos(tilt) is the upward part and
            // sin(tilt) spreads it around the azimuth.
            Vec3 dir = new Vec3(Math.cos(azimuth) * Math.sin(tilt), Math.cos(tilt), Math.sin(azimuth) * Math.sin(tilt)).m_82541_();
            CraftedImpactProjectile arrow = new CraftedImpactProjectile(level, caster);
            // Damage and other projectile settings come from params; position and velocity are set
            // after.
            arrow.configure(params);
            arrow.setModelId(params.getString("mainVisualModel", ""));
            arrow.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Zero inaccuracy, so the spread comes only from the azimuth and tilt computed above.
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0f);
            level.m_7967_(arrow);
        }
    }
}
