/*
 * Fires a fan of impact projectiles from just in front of the caster, unless the shared
 * entity-or-spell override takes over the cast first. Each shot's direction is built from the aim
 * vector and two axes perpendicular to it. The golden angle turns each successive shot around the
 * aim, while the tilt away from the aim grows linearly with the shot index. All shots share one
 * origin, one launch power and the same parameter set, and each is spawned as its own entity in
 * the same call.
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
 * A burst of shots fanned out around the caster's aim using a golden-angle spiral. With an
 * entity/spell bound the whole spray is converted instead (see
 * {@link SpellMakerUtil#tryEntityOrSpellOverride}).
 */
public class SpiralSpraySpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on the shot count, applied after the user value is read, so the advertised cap
     * in the param label and the clamp in cast stay in sync.
     */
    private static final int MAX_SHOTS = 32;
    /** 137.5 degrees - spreads each successive shot evenly around the cone. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    @Override public String id() { return "spiral_spray"; }

    @Override public String displayName() { return "Spiral Spray"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific params come first; the shared entity and spell params are appended
        // after them.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("shots", 12, "Number of Shots (capped at " + MAX_SHOTS + ")"),
                ParamDef.floatParam("maxConeDegrees", 40.0f, "Widest Outward Tilt"),
                ParamDef.floatParam("power", 1.4f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Whole-spray override: when an entity/spell is chosen, the per-shot fan is skipped entirely.
        float damage = params.getFloat("damage", 5.0f);
        float radius = params.getFloat("radius", 2.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        net.minecraft.core.particles.ParticleOptions particle =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));
        // The four values above are read before the override because it needs them; when it
        // returns true the fan is never built or fired.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params, damage, radius, school, particle)) return;

        // Clamped to 1..MAX_SHOTS, so 0 or a negative count fires one shot and 50 fires 32.
        int shots = Math.min(MAX_SHOTS, Math.max(1, params.getInt("shots", 12)));
        double maxCone = Math.toRadians(params.getFloat("maxConeDegrees", 40.0f));
        // Power is floored at 0.1 so a zero or negative value still launches the shots.
        float power = Math.max(0.1f, params.getFloat("power", 1.4f));
        Vec3 aim = caster.m_20154_().m_82541_();

        // Basis perpendicular to the aim direction, used to walk the spiral around the cone.
        Vec3 right = aim.m_82537_(new Vec3(0, 1, 0));
        // If the first perpendicular is nearly zero, the second reference axis (1,0,0) is used
        // instead, so the basis does not collapse.
        if (right.m_82556_() < 1.0e-4) right = aim.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // Built from right and aim so that up completes the basis; together with right it spans
        // the ring each shot is placed on.
        Vec3 up = right.m_82537_(aim).m_82541_();
        // All shots start at one point, half a unit along the aim from the cast origin.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(aim.m_82490_(0.5));

        for (int i = 0; i < shots; i++) {
            // Successive shots are rotated by about 137.5 degrees each (shot 1 at 2.40 rad, shot 2
            // at 4.80 rad), so no two shots line up even though every angle is just a multiple of
            // the golden angle.
            double theta = i * GOLDEN_ANGLE;
            // Tilt grows with the shot index, reaching the full cone on the last one.
            double tilt = maxCone * ((i + 1.0) / shots);

            // Unit direction around the ring at angle theta, mixing right and up by cosine and
            // sine.
            Vec3 ringAxis = right.m_82490_(Math.cos(theta)).m_82549_(up.m_82490_(Math.sin(theta)));
            // Blends the aim and the ring direction by the tilt, so a tilt of 0 reproduces the aim
            // and larger tilts lean further out.
            Vec3 shotDir = aim.m_82490_(Math.cos(tilt)).m_82549_(ringAxis.m_82490_(Math.sin(tilt))).m_82541_();

            CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
            shot.configure(params);
            shot.setModelId(params.getString("mainVisualModel", ""));
            shot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shot.m_6686_(shotDir.f_82479_, shotDir.f_82480_, shotDir.f_82481_, power, 0.0f);
            level.m_7967_(shot);
        }
    }
}
