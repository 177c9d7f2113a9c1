/*
 * Casts a two-stage smash on one spot: an anvil prop falls onto the ground next to the aimed
 * enemy, or onto the looked-at ground, and its landing callback spawns a hammer prop that waits
 * above and behind, then arcs down for the main hit. The stages are chained through callbacks and
 * DelayedTaskScheduler, so the hammer only exists once the anvil has landed, and both props are
 * removed together 10 ticks after the smash. The values computed in cast (point, lookDir, stand,
 * spot, school, particle) are captured by the nested lambdas and shared by both stages.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A flying anvil lands on the target, then a huge hammer smashes down from above - heavy, SLOW smash. */
public class HammerAnvilSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "hammer_anvil";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    @Override
    public String displayName() {
        return "Hammer & Anvil";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new java.util.ArrayList<>(List.of(ParamDef.itemParam("mainVisual", "minecraft:iron_axe", "Hammer Visual"), ParamDef.itemParam("anvilVisual", "minecraft:anvil", "Anvil Visual"), ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"), ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"), ParamDef.floatParam("range", 20F, "Range"), ParamDef.floatParam("anvilDamage", 5F, "Anvil Landing Damage"), ParamDef.floatParam("smashDamage", 16F, "Smash Damage"), ParamDef.intParam("stunTicks", 30, "Stun After Smash (ticks)")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound spell override reports true, it replaces this template's whole effect and
        // nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        float range = params.getFloat("range", 20F);
        LivingEntity target = DrawnSpellUtil.aimedEnemy(level, caster, range);
        // With no enemy in range the spell still fires, on the ground point the caster looks at.
        Vec3 point = target != null ? target.m_20182_() : DrawnSpellUtil.groundLookPoint(level, caster, range);
        // Direction from the caster to the point with the Y component zeroed, so the anvil offset
        // and the hammer windup stay level.
        Vec3 dir = new Vec3(point.f_82479_ - caster.m_20185_(), 0, point.f_82481_ - caster.m_20189_());
        // A near-zero vector, meaning the point is almost straight under the caster, falls back to
        // SpellFx.flatForward instead of being used as a direction.
        dir = dir.m_82556_() < 0.0001 ? SpellFx.flatForward(caster) : dir.m_82541_();
        // Distance past the point along the aim is half the target's width plus 0.7, so width 0.6
        // gives 1.0; without a target it is 0.7, which puts the anvil just beyond the point rather
        // than on it.
        double stand = target != null ? target.m_20205_() * 0.5 + 0.7 : 0.7;
        Vec3 spot = SpellMakerUtil.groundSnap(level, caster, point.m_82549_(dir.m_82490_(stand)));
        String school = params.getString("school", "irons_spellbooks:evocation");
        net.minecraft.core.particles.ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:crit", net.minecraft.core.particles.ParticleTypes.f_123797_);
        // 1) Anvil drops from above
        com.example.myspellsaddon.entity.SpellVisualProp anvil = com.example.myspellsaddon.entity.SpellVisualProp.spawn(level, spot.m_82520_(0, 8, 0), params, "anvilVisual", "minecraft:anvil", 60);
        Vec3 lookDir = dir;
        // The anvil travels from 8 blocks above the spot to half a block above it, and each step
        // re-places the prop facing lookDir. lookDir exists because dir is reassigned and so
        // cannot be captured by a lambda.
        SpellFx.travel(level, null, spot.m_82520_(0, 8, 0), spot.m_82520_(0, 0.5, 0), 6, (pos, vel) -> anvil.place(pos, lookDir), landPos -> {
            SpellMakerUtil.playSoundId(level, landPos, "minecraft:block.anvil.land", 1.5F, 0.8F);
            SpellMakerUtil.sendParticleBurst(level, landPos.f_82479_, landPos.f_82480_, landPos.f_82481_, params, particle);
            // Landing damage reaches enemies within 1.2 of where the anvil actually arrived, not
            // of the point.
            for (LivingEntity mob : DrawnSpellUtil.enemiesNear(level, caster, landPos, 1.2)) {
                mob.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, mob, params.getFloat("anvilDamage", 5F), school, params);
            }
            // 2) The hammer swings down (windup above and behind the target, then an arc down onto the anvil).
            //    The arc aims 0.4 of the way from the target point toward the anvil, one block up.
            Vec3 hit = point.m_82549_(lookDir.m_82490_(stand * 0.4)).m_82520_(0, 1.0, 0);
            // The windup sits 4 blocks back toward the caster and 5 up from the target point, so
            // the hammer comes over the target onto the anvil.
            Vec3 top = point.m_82546_(lookDir.m_82490_(4.0)).m_82520_(0, 5, 0);
            com.example.myspellsaddon.entity.SpellVisualProp hammer = com.example.myspellsaddon.entity.SpellVisualProp.spawn(level, top, params, "mainVisual", "minecraft:iron_axe", 40);
            SpellMakerUtil.playSoundId(level, top, "minecraft:entity.player.attack.sweep", 1.5F, 0.5F);
            // The hammer hangs at top for 6 ticks before the arc starts. During the arc it keeps
            // facing the fixed top-to-hit vector, not the arc's own direction.
            DelayedTaskScheduler.schedule(() -> SpellFx.arc(level, null, top, hit, 6, 1.5, (pos, dir2) -> hammer.place(pos, hit.m_82546_(top)), smashPos -> {
                SpellMakerUtil.playSoundId(level, smashPos, "minecraft:block.anvil.use", 2.0F, 0.5F);
                SpellMakerUtil.sendParticleBurst(level, smashPos.f_82479_, smashPos.f_82480_, smashPos.f_82481_, params, particle);
                for (LivingEntity mob : DrawnSpellUtil.enemiesNear(level, caster, smashPos, 1.8)) {
                    // Full power on the spot it smashed; glancing half-power near it.
                    boolean square = mob.m_20182_().m_82554_(spot) < mob.m_20205_() * 0.5 + 1.6;
                    // The full-power test measures from the anvil spot, not from the smash
                    // position. Within half the mob's width plus 1.6 (1.9 for width 0.6) the
                    // default 16 damage lands in full, otherwise 8.
                    float dmg = params.getFloat("smashDamage", 16F) * (square ? 1F : 0.5F);
                    mob.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, mob, dmg, school, params);
                    // Only squarely hit mobs get the effect, at amplifier 10 for stunTicks floored
                    // at 1, so a zero or negative setting still applies it for one tick.
                    if (square) {
                        mob.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, Math.max(1, params.getInt("stunTicks", 30)), 10));
                        mob.m_20334_(0, -0.5, 0);
                        mob.f_19864_ = true;
                    }
                }
                // Both props are removed 10 ticks after the smash, whatever is left of their spawn
                // lifetimes of 60 and 40.
                DelayedTaskScheduler.schedule(() -> {
                    hammer.m_146870_();
                    anvil.m_146870_();
                }, 10);
            }), 6);
        });
    }
}
