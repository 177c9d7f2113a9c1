/*
 * Binds the enemy nearest the aim point to a fixed anchor above it and swings it as a pendulum for
 * a set number of ticks. cast picks the enemy, computes the anchor and a sideways swing axis from
 * the caster's facing, spawns the chain prop, then starts tick. tick reschedules itself one tick
 * later with its counter raised by one. Each tick places the bound enemy on the arc, draws the
 * chain, strikes other enemies near the ball during the fast middle of the swing, and damages the
 * bound enemy at the swing's ends. One map of entity ids to the tick they were last struck is
 * shared by every tick of a cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hex-style: pins a single enemy to a chain and swings them like a wrecking
 * ball. Each swing arc damages any other enemy whose path crosses it. The
 * bound enemy takes a small amount of damage each swing too, and the spell
 * ends early if they die.
 */
public class WreckingBallHexSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wrecking_ball_hex"; }

    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override public String displayName() { return "Wrecking Ball Hex"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:chain", "Anchor Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24.0f, "Range"),
                ParamDef.floatParam("chainLength", 5.0f, "Chain Length"),
                ParamDef.floatParam("swingAngle", 70.0f, "Swing Amplitude (degrees)"),
                ParamDef.intParam("periodTicks", 36, "Ticks per Full Swing"),
                ParamDef.intParam("durationTicks", 180, "Duration (ticks)"),
                ParamDef.floatParam("smashDamage", 10.0f, "Damage to Enemies It Hits"),
                ParamDef.floatParam("ballDamage", 2.0f, "Damage to the Ball per Swing"),
                ParamDef.floatParam("maxHealth", 300.0f, "Can't Swing Enemies With More Max Health Than This")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A true result from the bound-spell override ends the cast here.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 24.0f));
        float maxHealth = p.getFloat("maxHealth", 300.0f);
        // Candidates are enemies within 5 blocks of the aim point whose m_21233_ does not exceed
        // the maxHealth setting; the one closest to the aim point is bound.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 5.0)
                .stream().filter(e -> e.m_21233_() <= maxHealth)
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        // Without a valid target nothing is spawned, and the spell has no effect.
        if (target == null) return;

        float chainLength = p.getFloat("chainLength", 5.0f);
        // The anchor is chainLength plus half the target's height above its position, so at the
        // rest angle the ball point is the target's mid-height and its feet stay where they were.
        Vec3 anchor = target.m_20182_().m_82520_(0, chainLength + target.m_20206_() * 0.5, 0);
        Vec3 facing = SpellFx.flatForward(caster);
        // lateral is the flat facing turned a quarter turn in the horizontal plane, e.g. facing
        // (0,0,1) gives (-1,0,0), so the swing runs across the caster's view.
        Vec3 lateral = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        int duration = Math.max(1, p.getInt("durationTicks", 180));
        // The chain prop outlives the loop by 5 ticks; the loop removes it itself when it ends.
        SpellVisualProp chain = SpellVisualProp.spawn(level, anchor, p,
                "mainVisual", "minecraft:chain", duration + 5);
        SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chain.place", 1.4f, 0.5f);

        tick(level, caster, p, target, chain, anchor, lateral, new HashMap<>(), 0, duration);
    }

    /** A living wrecking ball hanging from a chain, swinging the bound enemy. */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target,
            SpellVisualProp chain, Vec3 anchor, Vec3 lateral,
            Map<UUID, Integer> recentlyHit, int tick, int duration) {
        // Ends on the final tick, or as soon as the bound enemy dies, by removing the chain and
        // clearing f_19789_ on the target.
        if (tick >= duration || !target.m_6084_()) {
            chain.m_146870_();
            target.f_19789_ = 0.0f;
            return;
        }

        double maxAngle = Math.toRadians(p.getFloat("swingAngle", 70.0f));
        // Period is clamped to at least 10 ticks, which also keeps period / 2 and period / 4 above
        // zero for the checks below.
        int period = Math.max(10, p.getInt("periodTicks", 36));
        double phase = Math.PI * 2 * tick / period;
        // swing is the current angle from vertical. With 70 degrees and period 36, tick 9 gives
        // phase pi/2 and swing 70 degrees. With chain length 5, the ball then sits about 4.70
        // sideways and 1.71 below the anchor, roughly 3.3 higher than at rest.
        double swing = maxAngle * Math.sin(phase);
        double chainLength = p.getFloat("chainLength", 5.0f);

        // The ball is swung laterally and rises toward the ends of each swing.
        Vec3 ball = anchor
                .m_82549_(lateral.m_82490_(Math.sin(swing) * chainLength))
                .m_82492_(0, Math.cos(swing) * chainLength, 0);
        // Places the target so that the ball point is at its mid-height.
        target.m_6021_(ball.f_82479_, ball.f_82480_ - target.m_20206_() * 0.5, ball.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0f;

        ParticleOptions swingParticle = SpellFx.particle(p, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        if (tick % 2 == 0) {
            // Chain particles go out every other tick, two per whole block of chain (10 for the
            // default 5).
            SpellMakerUtil.spawnParticleLine(level, swingParticle, anchor, ball, (int) chainLength * 2);
        }

        String school = p.getString("school", "irons_spellbooks:evocation");
        // strike is |cos(phase)|: 1 at the bottom of the swing, where the ball is fastest, and 0
        // at the ends, where it stops. swingDirection takes the sign of cos(phase), which is the
        // sign of the swing's rate of change, so knockback follows the ball's motion along
        // lateral.
        double strike = Math.abs(Math.cos(phase));
        int swingDirection = Math.cos(phase) >= 0.0 ? 1 : -1;
        Vec3 strikeDirection = lateral.m_82490_(swingDirection);
        // Hits happen only while strike exceeds 0.3. Damage scales with strike, e.g. 10
        // smashDamage at strike 0.5 gives 5, and knockback is strike x 1.4 horizontally with a
        // fixed 0.4 upward.
        if (strike > 0.3) {
            // Reach is half the bound enemy's width plus 1.2 blocks around the ball point; the
            // bound enemy itself is skipped.
            for (LivingEntity hit : DrawnSpellUtil.enemiesNear(level, caster, ball, target.m_20205_() * 0.5 + 1.2)) {
                if (hit == target) continue;
                Integer last = recentlyHit.get(hit.m_20148_());
                // An enemy struck less than period / 2 ticks ago (18 with the default period) is
                // skipped, so one pass of the ball hits it at most once.
                if (last != null && tick - last < period / 2) continue;
                recentlyHit.put(hit.m_20148_(), tick);
                hit.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit,
                        (float) (p.getFloat("smashDamage", 10.0f) * strike), school, p);
                hit.m_20334_(strikeDirection.f_82479_ * strike * 1.4, 0.4, strikeDirection.f_82481_ * strike * 1.4);
                hit.f_19864_ = true;
                SpellMakerUtil.playSoundId(level, ball, "minecraft:entity.iron_golem.attack", 1.0f, 0.8f);
            }
        }

        // Twice per period the bound enemy takes damage.
        if (tick % (period / 2) == period / 4) {
            // Reached when tick mod (period / 2) equals period / 4. With period 36 that is ticks
            // 9, 27, 45 and so on, the ends of each swing, where strike is 0.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    p.getFloat("ballDamage", 2.0f), school, p);
        }

        // Schedules the next tick one tick later and passes the same map, so hit cooldowns carry
        // across ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, target, chain, anchor, lateral,
                recentlyHit, tick + 1, duration), 1);
    }
}
