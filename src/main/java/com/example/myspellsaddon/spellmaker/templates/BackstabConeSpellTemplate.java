package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Backstab — rear cone. Damages every living target within
 * {@code range} of the cast origin whose bounding-box center lies
 * within {@code coneAngleDegrees} of the direction opposite the
 * caster's look vector.
 */
public class BackstabConeSpellTemplate implements SpellMakerTemplate
{
    @Override
    public String id() { return "backstab_cone"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Backstab Cone"; }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Cone Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 6.0f, "Cone Range"),
            ParamDef.floatParam("coneAngleDegrees", 60f, "Cone Half-Angle (degrees off rear-center)"),
            ParamDef.floatParam("damage", 14.0f, "Damage (bonus vs. front-facing Cone Blast)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues values)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, values)) return;

        // The range is the radius of a sphere around the origin, and the half-angle is measured in
        // degrees.
        float range        = values.getFloat("range", 6.0f);
        float coneDeg      = values.getFloat("coneAngleDegrees", 60f);
        float damage       = values.getFloat("damage", 14.0f);
        String school      = values.getString("school", "irons_spellbooks:evocation");
        boolean dot        = values.getBoolean("damageOverTime", false);
        int dotDuration    = values.getInt("dotDurationTicks", 60);
        int dotInterval    = values.getInt("dotTickInterval", 10);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);

        // Rear-aim: the cone points OPPOSITE to where the caster is
        // looking.
        Vec3 rear = caster.m_20154_().m_82490_(-1.0);

        // Telegraph — five particle lines spread across the cone.
        if (particle != null)
        {
            int ringParticles = 6;
            // i / 2.0 gives multipliers -1, -0.5, 0, 0.5 and 1, so the outer lines sit on the cone
            // edges at ±coneDeg.
            for (int i = -2; i <= 2; i++)
            {
                double yawOffsetRad = Math.toRadians(coneDeg * (i / 2.0));
                Vec3 lineDir = rotateAroundY(rear, yawOffsetRad);
                Vec3 lineEnd = origin.m_82549_(lineDir.m_82490_(range));
                SpellMakerUtil.spawnParticleLine(world, particle, origin, lineEnd, ringParticles);
            }
        }

        // The cube only pre-filters candidates. The distance check below trims its corners down to
        // the sphere.
        AABB box = new AABB(
            origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
            origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        List<LivingEntity> targets = world.m_6443_(LivingEntity.class, box,
            e -> e != caster && e.m_6084_());
        for (LivingEntity t : targets)
        {
            // Distance gate uses the target's bounding-box center.
            Vec3 toTarget = t.m_20191_().m_82399_().m_82546_(origin);
            double distance = toTarget.m_82553_();
            // A target at the origin is skipped because normalizing its zero-length offset would
            // give no usable direction.
            if (distance > range || distance < 0.0001) continue;

            // Is the target standing BEHIND the caster inside the cone?
            // The acos of dot(rear, targetDir) is the angle from rear-center.
            double angleDeg = Math.toDegrees(Math.acos(rear.m_82541_().m_82526_(toTarget.m_82541_())));
            // Rounding can push the dot product slightly past 1, which makes acos return NaN. The
            // negated comparison also skips NaN, so those targets take no damage.
            if (!(angleDeg <= coneDeg)) continue;

            SpellMakerUtil.applyDamage(world, caster, caster, t, damage, school, dot, dotDuration, dotInterval);
        }
    }

    /** Rotates a direction vector around the world +Y axis by the given
     *  angle (in radians). Standard right-hand rotation. */
    private Vec3 rotateAroundY(Vec3 dir, double radians)
    {
        // For example, (0, 0, 1) rotated by π/2 becomes (1, 0, 0). The y component is passed
        // through unchanged.
        double cos = Math.cos(radians), sin = Math.sin(radians);
        double rx = dir.f_82479_ * cos + dir.f_82481_ * sin;
        double rz = -dir.f_82479_ * sin + dir.f_82481_ * cos;
        return new Vec3(rx, dir.f_82480_, rz);
    }
}
