/*
 * Fires a fan of CraftedImpactProjectile shots spread across the caster's sideways axis, packed
 * toward the aim line when density is above 1. cast first gives tryEntityOrSpellOverride the
 * chance to handle the whole cast. Otherwise it builds a right vector from the look direction and
 * maps each shot index to a signed fraction of half the fan width. It then spawns one configured
 * projectile per index.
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

public class FractalFanSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_SHOTS = 24;

    @Override
    public String id() { return "fractal_fan"; }

    @Override
    public String displayName() { return "Fractal Fan"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("shots", 9, "Number of Shots (capped at 24)"),
                ParamDef.floatParam("spreadDegrees", 60.0f, "Total Fan Width (degrees)"),
                ParamDef.floatParam("density", 2.0f, "Centre Bias (higher = denser core)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values,
                values.getFloat("damage", 6.0f),
                values.getFloat("radius", 2.0f),
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        // Shots are clamped to 1..24. Density is floored at 0.1 so the power curve below keeps a
        // positive exponent.
        int count = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shots", 9)));
        double maxSpread = Math.toRadians(values.getFloat("spreadDegrees", 60.0f));
        double density = Math.max(0.1, values.getFloat("density", 2.0f));

        Vec3 forward = caster.m_20154_().m_82541_();
        // Crossing with world up gives a horizontal sideways vector. Its length drops to zero only
        // when forward is vertical, which is why the fallback below exists.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 0.0001) right = new Vec3(1, 0, 0); // caster looking straight up/down — pick any fixed right
        else right = right.m_82541_();

        // Every shot leaves from this one point, half a block ahead of castOrigin along forward.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));

        for (int i = 0; i < count; i++) {
            // Example: with 9 shots, a 60° spread and density 2, i=4 gives t=0 (dead centre), i=6
            // gives t=0.5 and an offset of 0.25·30° = 7.5°, and i=8 gives the full 30°. Density 1
            // spaces the shots evenly.
            double t = count == 1 ? 0 : (2.0 * i / (count - 1)) - 1.0; // -1..1
            double offsetAngle = Math.signum(t) * Math.pow(Math.abs(t), density) * maxSpread / 2.0;
            Vec3 direction = forward.m_82490_(Math.cos(offsetAngle))
                    .m_82549_(right.m_82490_(Math.sin(offsetAngle))).m_82541_();

            CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
            shot.configure(values);
            shot.setModelId(values.getString("mainVisualModel", ""));
            shot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shot.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 0.0f);
            level.m_7967_(shot);
        }
    }
}
