/*
 * A hold-to-cast spell whose cast locks onto the nearest living entity within seekRadius and
 * launches one block-visual bolt at it; if no target is found, nothing is launched. After the
 * spawn, steer re-runs itself through DelayedTaskScheduler once per tick. Each pass points the
 * bolt's velocity straight at the target's midpoint at a fixed speed. The bolt detonates when the
 * caster fails m_6084_, the flight limit is reached, or the target fails m_6084_. Steering simply
 * stops if the bolt reports m_213877_ first.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HomingMissileHoldSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the maxFlightTicks parameter, applied in cast before steering starts.
     */
    private static final int MAX_FLIGHT_TICKS = 100;

    @Override public String id() { return "homing_missile_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Homing Missile (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("missileBlockVisual", "minecraft:iron_block", "Missile Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Missile Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("seekRadius", 16f, "Target Search Radius"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes Each Missile Spawns"),
                ParamDef.floatParam("missileSpeed", 1.0f, "Missile Homing Speed (blocks/tick)"),
                ParamDef.intParam("maxFlightTicks", 60, "Max Ticks a Missile Chases Before Giving Up (capped at 100)"),
                ParamDef.floatParam("burstRadius", 2.0f, "Missile Detonation AoE Radius"),
                ParamDef.floatParam("burstDamage", 5.0f, "Missile Detonation Damage")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float seekRadius = values.getFloat("seekRadius", 16f);
        // Lock onto the closest living entity; this missile chases it.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), seekRadius, caster);
        if (target == null) return;

        Vec3 look = caster.m_20154_();
        float spawnOffset = values.getFloat("spawnOffset", 0.6f);
        // The bolt starts at the cast origin, pushed spawnOffset blocks along the caster's look
        // vector.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(spawnOffset));

        CraftedBlockBoltProjectile projectile = new CraftedBlockBoltProjectile(level, caster);
        projectile.configure(values, "missileBlockVisual", "minecraft:iron_block");
        projectile.setImpactStats(values.getFloat("burstDamage", 5f), values.getFloat("burstRadius", 2f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("impactParticle", "minecraft:crit")));
        projectile.m_20242_(true);
        projectile.setTrailParticle(SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle", "minecraft:smoke")));
        projectile.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // Speed is floored at 0.05 blocks per tick here and again in steer, so a zero or negative
        // setting still moves the bolt.
        float speed = Math.max(0.05f, values.getFloat("missileSpeed", 1.0f));
        // The initial aim is the target's position raised by half of its m_20206_() value, the
        // same point that steer tracks.
        Vec3 dir = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(spawn).m_82541_();
        projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
        level.m_7967_(projectile);
        // The first steer pass runs at once, in the same tick as the spawn. The flight limit is
        // clamped to 1..100, so a setting of 300 becomes 100 and 0 becomes 1.
        steer(level, caster, values, projectile, target, 0,
                Math.min(MAX_FLIGHT_TICKS, Math.max(1, values.getInt("maxFlightTicks", 60))));
    }

    private void steer(ServerLevel level, LivingEntity caster, ParamValues values,
                       CraftedBlockBoltProjectile projectile, LivingEntity target, int ticks, int maxTicks) {
        // When m_213877_ is true, the bolt has already ended, so no further steering or detonation
        // is attempted.
        if (projectile.m_213877_()) {
            return;
        }
        if (!caster.m_6084_()) {
            projectile.detonateNow(level);
            return;
        }
        // Steering continues while the counter is below maxTicks and the target passes m_6084_.
        // With maxTicks 60, passes 0 through 59 steer and pass 60 detonates.
        if (ticks < maxTicks && target.m_6084_()) {
            float speed = Math.max(0.05f, values.getFloat("missileSpeed", 1.0f));
            Vec3 p = projectile.m_20182_();
            Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(p);
            // Re-aiming is skipped within 0.01 blocks of the aim point (squared length 1e-4),
            // because normalizing a near-zero vector gives no usable direction; the previous
            // velocity is kept.
            if (toTarget.m_82556_() > 1.0E-4) {
                projectile.m_20256_(toTarget.m_82541_().m_82490_(speed));
            }
            DelayedTaskScheduler.schedule(() -> steer(level, caster, values, projectile, target, ticks + 1, maxTicks), 1);
            return;
        }
        // Out of flight time or the target is gone: blow up where it is.
        projectile.detonateNow(level);
    }
}
