/*
 * Fires crafted-block projectiles from in front of the caster's eyes at a fixed interval during a
 * channel, and removes each one after it travels too far. cast clamps the duration and starts
 * streamTick, a per-tick loop that stops when elapsed reaches the total or the caster fails its
 * check. Each fired shot starts its own watchShotRange loop, so several watchers can run at once,
 * each bound to one projectile and its spawn point. Before launch, jitterDirection tilts the look
 * direction randomly by up to the spread angle.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Channelled spell that fires a steady stream of crafted-block bolts
 * along the caster's look direction for up to {@value #MAX_CHANNEL_TICKS}
 * ticks, each bolt removed once it travels past the configured range.
 */
public class StreamingBarrageSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on channel length; the channelTicks label also shows it.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "streaming_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Streaming Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:iron_block", "Bolt Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Bolt Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("channelTicks", 60, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("shotIntervalTicks", 3, "Ticks Between Each Shot"),
                ParamDef.floatParam("shotSpeed", 2.5F, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("range", 25.0F, "Bolt Max Range"),
                ParamDef.floatParam("spreadDegrees", 3.0F, "Random Aim Spread Per Shot"),
                ParamDef.floatParam("spawnOffset", 0.77F, "Blocks Ahead of the Caster's Eyes Each Shot Spawns (avoids spawning inside the caster's own head)"),
                ParamDef.floatParam("shotDamage", 3.0F, "Damage Per Shot"),
                ParamDef.floatParam("impactRadius", 1.0F, "Per-Shot Impact Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Clamped to 1..200; for example, 500 becomes 200 and 0 becomes 1.
        int totalTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, v.getInt("channelTicks", 60)));
        streamTick(level, caster, v, 0, totalTicks);
    }

    private void streamTick(ServerLevel level, LivingEntity caster, ParamValues v, int elapsed, int totalTicks) {
        if (!caster.m_6084_() || elapsed >= totalTicks) return;
        // Fires at elapsed 0 and every interval after that, so 60 ticks at interval 3 fire at 0,
        // 3, up to 57, which is 20 shots. An interval of 0 or less becomes 1, giving a shot every
        // tick. The interval is read again on each tick.
        if (elapsed % Math.max(1, v.getInt("shotIntervalTicks", 3)) == 0) fireShot(level, caster, v);
        // Each tick schedules the next one and carries the clamped total forward.
        DelayedTaskScheduler.schedule(() -> streamTick(level, caster, v, elapsed + 1, totalTicks), 1);
    }

    private void fireShot(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 aim = caster.m_20154_();
        // Spawn ahead along the aim line so the bolt doesn't start inside the caster's head.
        float spawnOffset = v.getFloat("spawnOffset", 0.77F);
        // The spawn point is castOrigin plus aim scaled by spawnOffset.
        Vec3 spawnPos = SpellMakerUtil.castOrigin(caster).m_82549_(aim.m_82490_(spawnOffset));
        Vec3 dir = jitterDirection(aim, v.getFloat("spreadDegrees", 3.0F), level.f_46441_);
        // Floored at 0.05, so the speed passed at launch is never below that, even for a zero or
        // negative setting.
        float speed = Math.max(0.05F, v.getFloat("shotSpeed", 2.5F));
        float range = v.getFloat("range", 25.0F);
        v.getString("school", "irons_spellbooks:fire");

        CraftedBlockBoltProjectile shot = new CraftedBlockBoltProjectile(level, caster);
        shot.configure(v, "boltBlockVisual", "minecraft:iron_block");
        shot.setImpactStats(v.getFloat("shotDamage", 3.0F), v.getFloat("impactRadius", 1.0F),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("impactParticle", "minecraft:crit")));
        // Bolts fly straight, unaffected by gravity.
        shot.m_20242_(true);
        shot.setTrailParticle(SpellMakerUtil.resolveParticle(
                v.getResourceLocation("trailParticle", "minecraft:crit")));
        // Position and launch direction are both set before the shot is added to the level.
        shot.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0F);
        level.m_7967_(shot);

        // Range is measured from spawnPos, not from the caster; at speed 2.5 and range 25, the
        // limit is about 10 ticks of travel.
        watchShotRange(level, caster, shot, spawnPos, range);
    }

    private void watchShotRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile shot, Vec3 origin, float maxRange) {
        // Ends without touching the shot if the caster fails its check or the shot reports
        // m_213877_.
        if (!caster.m_6084_() || shot.m_213877_()) return;
        // Uses straight-line distance, so the check works for any firing direction.
        if (shot.m_20182_().m_82554_(origin) >= maxRange) {
            shot.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchShotRange(level, caster, shot, origin, maxRange), 1);
    }

    /**
     * Tilts dir away from itself by a random angle of up to spreadDeg, toward a random direction
     * around it.
     */
    private Vec3 jitterDirection(Vec3 dir, float spreadDeg, RandomSource random) {
        // A zero or negative spread returns dir unchanged and draws no random numbers.
        if (spreadDeg <= 0) return dir;
        // The tilt is a random fraction of spreadDeg, so shots gather toward the centre; for
        // example, spreadDeg 3 with a draw of 0.5 gives 1.5 degrees.
        double spread = Math.toRadians(random.m_188501_() * spreadDeg);
        double angle = random.m_188501_() * Math.PI * 2;
        // Crossing dir with the world up axis gives a sideways vector, but a near-vertical aim
        // would make that vector nearly zero, so the x axis is used instead once abs y reaches
        // 0.99.
        Vec3 side = dir.m_82537_(Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = dir.m_82537_(side).m_82541_();
        // offset is a unit vector in the plane perpendicular to dir, turned by angle.
        Vec3 offset = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        // cos(spread) times dir plus sin(spread) times offset tilts dir by spread toward offset.
        // For 1.5 degrees the weights are about 0.9997 and 0.0262, and the sum is then normalized.
        return dir.m_82490_(Math.cos(spread)).m_82549_(offset.m_82490_(Math.sin(spread))).m_82541_();
    }
}
