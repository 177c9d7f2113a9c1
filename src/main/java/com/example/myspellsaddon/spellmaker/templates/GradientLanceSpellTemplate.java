/*
 * Casts an instant piercing beam and separately checks for terrain ahead to set off a ground
 * blast. cast does everything on the casting tick: it draws the beam, damages each living entity
 * SpellMakerUtil.gatherAlongLine returns for the segment out to range, then traces a block-only
 * ray of groundImpactRange and, if it strikes a block, damages entities around the hit point. Both
 * damage steps share the school and pass the whole ParamValues to applyDamage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GradientLanceSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "gradient_lance"; }

    @Override
    public String displayName() { return "Gradient Lance"; }

    @Override
    public List<ParamDef> params() {
        // List.of gives an unmodifiable list, so it is copied into an ArrayList so the shared
        // particle-slot and spell-only definitions can be appended after the template's own
        // entries.
        List<ParamDef> ps = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Beam Particle"),
            ParamDef.particleParam("impactParticle", "minecraft:poof", "Ground Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

            ParamDef.floatParam("range", 26f, "Range"),
            ParamDef.floatParam("collisionThickness", 0.6f, "Beam Collision Thickness"),
            ParamDef.floatParam("damage", 7f, "Pierce Damage Along the Path"),

            ParamDef.floatParam("groundImpactRange", 26f, "Max Range at Which a Ground Hit Still Counts"),
            ParamDef.floatParam("impactRadius", 3.5f, "Ground Impact Radius"),
            ParamDef.floatParam("impactDamage", 8f, "Ground Impact Bonus Damage"),

            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When this returns true, cast stops before reading any parameter, so neither the beam nor
        // the ground effects run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float range = p.getFloat("range", 26f);
        // Clamped to at least 0.05 so a zero or negative thickness still gives gatherAlongLine a
        // usable width.
        float collide = Math.max(0.05f, p.getFloat("collisionThickness", 0.6f));
        float damage = p.getFloat("damage", 7f);
        String school = p.getString("school", "irons_spellbooks:evocation");

        ParticleOptions beam = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        Vec3 end = origin.m_82549_(dir.m_82490_(range));

        if (beam != null) SpellMakerUtil.spawnParticleLine(level, beam, origin, end, 12);

        // Pierce everything along the path
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, collide)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, p);
        }

        // Ground collision bonus
        float groundRange = p.getFloat("groundImpactRange", 26f);
        // The block ray ignores the beam's range and uses groundImpactRange: with range 26 and
        // groundImpactRange 10, only a block within 10 blocks triggers the bonus while the beam
        // still reaches 26. Fluids are skipped and only block collision shapes stop the ray.
        var ctx = new ClipContext(origin, origin.m_82549_(dir.m_82490_(groundRange)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
        var blockHit = level.m_45547_(ctx);
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 impact = blockHit.m_82450_();
            float impactR = p.getFloat("impactRadius", 3.5f);
            float impactDmg = p.getFloat("impactDamage", 8f);

            ParticleOptions impactPart = SpellMakerUtil.resolveParticle(p.getResourceLocation("impactParticle", "minecraft:poof"));
            if (impactPart != null) {
                // The horizontal spread scales with the impact radius (3.5 gives 1.05 each way),
                // while the vertical spread stays at 0.3.
                SpellParticles.send(level, impactPart, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                    16, impactR * 0.3, 0.3, impactR * 0.3, 0.03);
            }

            // An entity hit by the beam that also stands within impactRadius of the impact point
            // takes both the pierce damage and this bonus.
            for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, impact, impactR, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, impactDmg, school, p);
            }
        }
    }
}
