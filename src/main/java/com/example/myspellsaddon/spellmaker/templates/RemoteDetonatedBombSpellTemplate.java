/*
 * Runs a two-cast bomb: the first cast spawns a projectile and records it per caster in a shared
 * map, and a later cast by the same caster finds that entry, removes it and detonates the bomb.
 * Per-tick polling tasks watch the bomb until it stops or passes bombRange, then halt it and queue
 * a self-detonation after maxArmedTicks. Both detonation paths remove the map entry first, so
 * whichever path gets there first wins and the other does nothing. Detonation discards the bomb
 * and spawns a ring of shrapnel rounds, each polled until it travels shrapnelRange.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Throws a gravity-free "bomb" projectile that flies until it stops or reaches {@code bombRange},
 * then hovers in place, armed. Casting again while a bomb is out draws a trigger line from the
 * caster's eyes to the bomb and detonates it. If it isn't detonated manually within
 * {@code maxArmedTicks}, it detonates on its own.
 * <p>
 * On detonation the bomb releases {@code shrapnelCount} {@link CraftedBlockBoltProjectile}s evenly
 * spread around the horizontal circle, each discarded once it passes {@code shrapnelRange}.
 */
public class RemoteDetonatedBombSpellTemplate implements SpellMakerTemplate {

    /**
     * Static, so it is shared by every caster and every cast, and keyed by caster UUID, so each
     * caster has at most one tracked bomb; a new throw overwrites the previous entry.
     */
    private static final Map<UUID, CraftedBlockBoltProjectile> ARMED_BOMBS = new ConcurrentHashMap<>();

    @Override public String id() { return "remote_detonated_bomb"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Remote-Detonated Bomb"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("bombBlockVisual", "minecraft:tnt", "Bomb Block Visual"),
                ParamDef.itemParam("shrapnelBlockVisual", "minecraft:iron_nugget", "Shrapnel Block Visual"),
                ParamDef.particleParam("bombTrailParticle", "minecraft:smoke", "Bomb Trail Particle"),
                ParamDef.particleParam("triggerParticle", "minecraft:crit", "Trigger Shot Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:explosion", "Detonation Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("bombSpeed", 0.8f, "Bomb Launch Speed (blocks/tick)"),
                ParamDef.floatParam("bombRange", 14f, "Distance the Bomb Flies Before Hovering, Armed"),
                ParamDef.intParam("maxArmedTicks", 200, "Max Ticks an Armed Bomb Waits Before Self-Detonating"),
                ParamDef.intParam("shrapnelCount", 8, "Sub-Arrows Released on Detonation"),
                ParamDef.floatParam("shrapnelSpeed", 1.6f, "Sub-Arrow Speed (blocks/tick)"),
                ParamDef.floatParam("shrapnelRange", 8f, "Sub-Arrow Max Range"),
                ParamDef.floatParam("shrapnelDamage", 5f, "Damage Per Sub-Arrow"),
                ParamDef.floatParam("shrapnelSplashRadius", 1f, "Per-Sub-Arrow Splash Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The caster's UUID keys the map, so the second cast finds this caster's bomb.
        UUID casterId = caster.m_20148_();
        CraftedBlockBoltProjectile existing = ARMED_BOMBS.get(casterId);
        // A bomb still in flight is already in the map, so recasting before it arms detonates it
        // where it is. An entry whose bomb fails these checks stays in the map until the next
        // throw overwrites it.
        if (existing != null && existing.m_6084_() && !existing.m_213877_()) {
            // Removing the entry first keeps the pending auto-detonation task from firing as well.
            ARMED_BOMBS.remove(casterId);
            fireTriggerShot(level, caster, params, existing);
            return;
        }

        throwBomb(level, caster, params, casterId);
    }

    /**
     * Spawns the bomb half a block ahead of the cast origin along the look vector, registers it,
     * then starts watchBombArm at tick 0.
     */
    private void throwBomb(ServerLevel level, LivingEntity caster, ParamValues params, UUID casterId) {
        Vec3 look = caster.m_20154_();
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // Speed is floored at 0.05 blocks per tick, so the launch is never zero.
        float speed = Math.max(0.05f, params.getFloat("bombSpeed", 0.8f));
        float bombRange = params.getFloat("bombRange", 14f);

        CraftedBlockBoltProjectile bomb = new CraftedBlockBoltProjectile(level, caster);
        bomb.configure(params, "bombBlockVisual", "minecraft:tnt");
        bomb.setImpactStats(0f, 0f, null); // no impact damage or splash
        bomb.setBounce(999, 0f);
        // Entity contact halts the bomb in place
        bomb.setOnEntityHit((lvl, hitEntity) -> { bomb.m_20256_(Vec3.f_82478_); return true; });
        bomb.m_20242_(true);
        bomb.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("bombTrailParticle", "minecraft:smoke")));
        bomb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        bomb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0f);
        level.m_7967_(bomb);

        // Registered before polling begins, so a recast during flight can already find it.
        ARMED_BOMBS.put(casterId, bomb);
        watchBombArm(level, caster, params, bomb, origin, bombRange, casterId, 0);
    }

    /**
     * Waits until the bomb stops moving or reaches {@code bombRange}, then halts it and starts
     * the self-detonation countdown.
     */
    private void watchBombArm(ServerLevel level, LivingEntity caster, ParamValues params,
                               CraftedBlockBoltProjectile bomb, Vec3 origin, float bombRange,
                               UUID casterId, int ticks) {
        // A bomb removed before arming drops its own entry; the two-argument remove leaves a newer
        // bomb by the same caster in place.
        if (bomb.m_213877_()) {
            ARMED_BOMBS.remove(casterId, bomb);
            return;
        }
        // ticks > 0 keeps the first check, made right after spawning, from counting as stopped.
        boolean stopped = bomb.m_20184_().m_82556_() < 1.0e-4 && ticks > 0;
        // Distance is measured from the spawn point, so at the defaults (14 blocks at 0.8 per
        // tick) the bomb arms after about 18 ticks unless it stops first.
        boolean outOfRange = bomb.m_20182_().m_82554_(origin) >= bombRange;
        if (!stopped && !outOfRange) {
            DelayedTaskScheduler.schedule(() -> watchBombArm(level, caster, params, bomb, origin, bombRange, casterId, ticks + 1), 1);
            return;
        }
        // Once armed, the bomb is halted and left hovering; the polling ends here.
        bomb.m_20256_(Vec3.f_82478_);

        int maxArmedTicks = Math.max(1, params.getInt("maxArmedTicks", 200));
        // The timer fires only if this exact bomb is still registered and not removed, so a manual
        // trigger or a newer throw cancels it without needing a handle.
        DelayedTaskScheduler.schedule(() -> {
            if (ARMED_BOMBS.remove(casterId, bomb) && !bomb.m_213877_()) {
                detonate(level, caster, params, bomb);
            }
        }, maxArmedTicks);
    }

    /**
     * The trigger line is only visual: 12 particles from the caster's eyes to the bomb, after
     * which detonation always follows.
     */
    private void fireTriggerShot(ServerLevel level, LivingEntity caster, ParamValues params, CraftedBlockBoltProjectile bomb) {
        ParticleOptions trailParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("triggerParticle", "minecraft:crit"));
        if (trailParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, trailParticle, caster.m_146892_(), bomb.m_20182_(), 12);
        }
        detonate(level, caster, params, bomb);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues params, CraftedBlockBoltProjectile bomb) {
        // The position is read before the bomb is discarded, because the burst and all the
        // shrapnel start from it.
        Vec3 burstPos = bomb.m_20182_();
        bomb.m_146870_();

        ParticleOptions burstParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:explosion"));
        if (burstParticle != null) {
            SpellParticles.send(level, burstParticle, burstPos.f_82479_, burstPos.f_82480_, burstPos.f_82481_, 6, 0.3, 0.3, 0.3, 0.02);
        }

        // Count and speed are clamped to at least one round and 0.05 blocks per tick;
        // shrapnelRange is not clamped.
        int shrapnelCount = Math.max(1, params.getInt("shrapnelCount", 8));
        float shrapnelSpeed = Math.max(0.05f, params.getFloat("shrapnelSpeed", 1.6f));
        float shrapnelRange = params.getFloat("shrapnelRange", 8f);

        for (int i = 0; i < shrapnelCount; i++) {
            // Angles step by a full turn divided by the count, so 8 rounds go out every 45
            // degrees. The 0.15 vertical part is added before normalizing, so each round climbs
            // slightly.
            double angle = (Math.PI * 2 * i) / shrapnelCount;
            Vec3 dir = new Vec3(Math.cos(angle), 0.15, Math.sin(angle)).m_82541_();
            CraftedBlockBoltProjectile round = new CraftedBlockBoltProjectile(level, caster);
            round.configure(params, "shrapnelBlockVisual", "minecraft:iron_nugget");
            // Each round takes the configured damage and splash radius and reuses the burst
            // particle for its impact effect.
            round.setImpactStats(
                    params.getFloat("shrapnelDamage", 5f),
                    params.getFloat("shrapnelSplashRadius", 1f),
                    burstParticle);
            round.m_20242_(true);
            round.m_6034_(burstPos.f_82479_, burstPos.f_82480_, burstPos.f_82481_);
            round.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, shrapnelSpeed, 0f);
            level.m_7967_(round);

            // Polling starts at once for each round, so a range of 0 or less discards it on this
            // first check.
            watchShardRange(level, caster, round, burstPos, shrapnelRange);
        }
    }

    /**
     * Polls each tick until the round is gone, and discards it once the caster fails its m_6084_
     * check or the round reaches range. At 1.6 blocks per tick, an 8-block range lasts about 5
     * ticks.
     */
    private void watchShardRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile round, Vec3 origin, float range) {
        if (round.m_213877_()) return;
        if (!caster.m_6084_() || round.m_20182_().m_82554_(origin) >= range) {
            round.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchShardRange(level, caster, round, origin, range), 1);
    }
}
