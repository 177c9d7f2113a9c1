/*
 * Fires a single block-visual fist projectile from castOrigin along the caster's look direction.
 * When it hits an entity, the onEntityHit callback deals punch damage. If the target still passes
 * m_6084_, the callback also pushes it, removes the fist and calls impact, which damages
 * everything around the point where the fist stopped. watchRange runs separately, checking each
 * tick and removing the fist once it is range blocks from its origin. setImpactStats gives the
 * projectile itself the explosion damage, radius and impact particle.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

public class FacePuncherSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "face_puncher"; }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override public String displayName() { return "Face-Puncher"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("fistBlockVisual", "minecraft:iron_block", "Fist Block Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Fist Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:poof", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20.0f, "Max Range"),
                ParamDef.floatParam("speed", 1.2f, "Fist Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 9.0f, "Damage Per Punch"),
                ParamDef.floatParam("knockbackStrength", 1.6f, "Knockback Strength"),
                ParamDef.floatParam("explosionRadius", 2.5f, "Stop-Point Explosion Radius (if the target survives)"),
                ParamDef.floatParam("explosionDamage", 6.0f, "Stop-Point Explosion Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // The look vector is captured once, so the launch and the later knockback both use the
        // cast-time direction, not the caster's direction at impact.
        Vec3 look = caster.m_20154_();
        // Speed is floored at 0.05 blocks per tick.
        float speed = Math.max(0.05f, params.getFloat("speed", 1.2f));
        float range = params.getFloat("range", 20.0f);

        CraftedBlockBoltProjectile fist = new CraftedBlockBoltProjectile(level, caster);
        fist.configure(params, "fistBlockVisual", "minecraft:iron_block");
        // Impact explosion stats of the projectile itself.
        fist.setImpactStats(
            params.getFloat("explosionDamage", 6.0f),
            params.getFloat("explosionRadius", 2.5f),
            SpellMakerUtil.resolveParticle(params.getResourceLocation("impactParticle", "minecraft:poof"))
        );
        fist.m_20242_(true);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:cloud"));
        fist.setTrailParticle(trail);

        // Entity hit: punch damage, then, if the target survives, knockback along the look
        // direction and an explosion at the point where the fist stopped. The stop point is
        // read off the projectile's position before it is discarded.
        fist.setOnEntityHit((hitLevel, target) -> {
            // These values are read when the hit happens, inside the callback.
            String school = params.getString("school", "irons_spellbooks:nature");
            float damage = params.getFloat("damage", 9.0f);
            float knockback = params.getFloat("knockbackStrength", 1.6f);
            SpellMakerUtil.applyDamage(hitLevel, caster, caster, target, damage, school, params);
            if (target.m_6084_()) {
                // Example: knockbackStrength 1.6 with a look of (1, 0, 0) adds (1.6, 0.3, 0); the
                // look's y component is dropped and a fixed 0.3 is added instead.
                Vec3 kb = look.m_82490_(knockback);
                target.m_20256_(target.m_20184_().m_82520_(kb.f_82479_, 0.3, kb.f_82481_));
                target.f_19864_ = true;
                Vec3 stopPoint = fist.m_20182_();
                fist.m_146870_();
                impact(hitLevel, caster, params, stopPoint);
            }
            // The hit is fully handled here.
            return true;
        });

        fist.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The fist is launched along the cast-time look vector at speed, with 0.0 as the final
        // argument.
        fist.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.0f);
        level.m_7967_(fist);

        // Discard the fist once it has travelled "range" blocks from the origin.
        watchRange(level, caster, fist, origin, range);
    }

    private void watchRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile fist, Vec3 origin, float range) {
        // The watcher also stops once the fist has been removed, for example by the entity-hit
        // callback; if the caster fails m_6084_, the fist keeps flying with no range limit.
        if (!caster.m_6084_() || fist.m_213877_()) {
            return;
        }
        // Straight-line distance from the fixed origin; with range 20 and speed 1.2, the fist is
        // removed after about 17 ticks.
        if (fist.m_20182_().m_82554_(origin) >= range) {
            fist.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchRange(level, caster, fist, origin, range), 1);
    }

    private void impact(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 impactPos) {
        ParticleOptions impact = SpellMakerUtil.resolveParticle(params.getResourceLocation("impactParticle", "minecraft:poof"));
        if (impact != null) {
            // 12 particles spread 0.3, 0.2 and 0.3 at the stop point.
            SpellParticles.send(level, impact, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 12,
                0.3, 0.2, 0.3, 0.03);
        }
        float radius = params.getFloat("explosionRadius", 2.5f);
        float damage = params.getFloat("explosionDamage", 6.0f);
        String school = params.getString("school", "irons_spellbooks:nature");
        // Each entity that gatherInRadius returns takes the full explosionDamage, with no falloff
        // by distance.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impactPos, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
        }
    }
}
