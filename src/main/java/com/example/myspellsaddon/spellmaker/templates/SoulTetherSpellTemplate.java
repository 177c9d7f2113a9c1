/*
 * Links one or two living entities near the caster's aimed point with a particle chain that lasts
 * a set number of ticks. cast picks the pair and a fixed anchor, then hands off to tetherTick.
 * tetherTick reschedules itself through DelayedTaskScheduler one tick at a time, carrying the same
 * params, entities and anchor. Each tick it draws the line. Every tickInterval ticks it damages
 * entities on the line and, when the pair is stretched past slack, the pair itself. It then adds
 * horizontal motion to reel the pair together.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * TEMPLATE — Soul Tether.
 * Finds the two nearest enemies around where the caster aims and links them with a soul-chain.
 * Over the tether's duration it damages anything crossing the chain's line, damages the pair
 * when they are stretched past the slack distance (tension damage), and optionally reels the
 * pair back toward each other.
 *
 * Bound spell override: when a spell is bound, casting uses that spell instead.
 */
public class SoulTetherSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "soul_tether";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Soul Tether";
    }

    @Override
    public List<ParamDef> params() {
        // Each key declared here is read again in cast or tetherTick with its default repeated, so
        // a changed default must be edited in both places.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Tether Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 18.0F, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 8.0F, "Radius Around the Aimed Point to Find the Pair"),
                ParamDef.intParam("durationTicks", 120, "Tether Duration (ticks)"),
                ParamDef.intParam("tickInterval", 5, "Ticks Between Damage Checks"),
                ParamDef.floatParam("beamDamage", 4.0F, "Damage to Anything Crossing the Beam"),
                ParamDef.floatParam("beamThickness", 0.6F, "Beam Hit Thickness"),
                ParamDef.floatParam("slackDistance", 4.0F, "Free Distance Before Tension Damage"),
                ParamDef.floatParam("tensionDamagePerBlock", 0.8F, "Tension Damage Per Block Past the Slack"),
                ParamDef.boolParam("pullTogether", true, "Reel the Pair Back Together"),
                ParamDef.floatParam("pullStrength", 0.12F, "Reel Strength"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Returns before any targeting when a bound spell handled the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aimPoint = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 18.0F));
        List<LivingEntity> nearby = SpellMakerUtil.gatherInRadius(level, aimPoint, params.getFloat("searchRadius", 8.0F), caster);
        // Nothing happens, not even the chain sound, when no entity is found within searchRadius
        // of the aimed point.
        if (nearby.isEmpty()) return;

        // The two entities closest to the aimed point form the tethered pair
        nearby.sort(Comparator.comparingDouble(e -> e.m_20238_(aimPoint)));
        LivingEntity a = nearby.get(0);
        // With a single entity found, b is null and that entity is tethered to the anchor instead;
        // with three or more, only the two closest are used.
        LivingEntity b = nearby.size() > 1 ? nearby.get(1) : null;
        // The anchor is a's position at cast time and stays fixed for the whole tether, even as a
        // moves.
        Vec3 originPos = a.m_20182_();

        SpellMakerUtil.playSoundId(level, a.m_20182_(), "minecraft:block.chain.place", 1.2F, 0.6F);

        // Clamped to at least 1, so a zero or negative duration still runs one tick.
        int totalTicks = Math.max(1, params.getInt("durationTicks", 120));
        tetherTick(level, caster, params, a, b, originPos, 0, totalTicks);
    }

    /** Schedules one tick of the tether at a time so it extends across real time. */
    private void tetherTick(ServerLevel level, LivingEntity caster, ParamValues params,
                            LivingEntity a, LivingEntity b, Vec3 anchor, int tick, int totalTicks) {
        // The chain ends without any final effect once m_6084_ is false for the caster, for a, or
        // for b when present, or once tick reaches totalTicks; with the default 120 that covers
        // ticks 0 to 119.
        if (!caster.m_6084_() || tick >= totalTicks || !a.m_6084_() || (b != null && !b.m_6084_())) return;

        // Each entity end sits half its m_20206_ above its position, so the line joins the pair's
        // mid-heights; the anchor end is a fixed 0.5 above the cast-time point.
        Vec3 start = a.m_20182_().m_82520_(0, a.m_20206_() * 0.5, 0);
        Vec3 end;
        if (b != null) {
            end = b.m_20182_().m_82520_(0, b.m_20206_() * 0.5, 0);
        } else {
            end = anchor.m_82520_(0, 0.5, 0);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        // Particle count is two per block with a floor of 4: a 6-block tether gets 12 particles, a
        // 1.5-block one gets 4.
        SpellMakerUtil.spawnParticleLine(level, particle, start, end, Math.max(4, (int) (start.m_82554_(end) * 2)));

        int tickInterval = Math.max(1, params.getInt("tickInterval", 5));
        // Damage runs only on ticks divisible by the clamped interval; with 120 ticks and interval
        // 5 that is ticks 0, 5 and so on to 115, so 24 checks, while drawing and reeling happen
        // every tick.
        if (tick % tickInterval == 0) {
            String school = params.getString("school", "irons_spellbooks:blood");
            float damage = params.getFloat("beamDamage", 4.0F);
            for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, start, end, caster,
                    Math.max(0.1F, params.getFloat("beamThickness", 0.6F)))) {
                // Don't self-damage the two tethered entities with their own connecting chain
                if (hit == a || hit == b) continue;
                // The hurt cooldown is cleared before each beam and tension hit, so checks closer
                // together than it still land.
                hit.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
            }

            // Tension: punish the pair for being pulled too far apart
            double distance = start.m_82554_(end);
            double slack = params.getFloat("slackDistance", 4.0F);
            if (distance > slack) {
                // Damage grows linearly with overstretch: at distance 7 with slack 4 and 0.8 per
                // block, a and b each take 3 × 0.8 = 2.4.
                float tensionDamage = (float) ((distance - slack) * params.getFloat("tensionDamagePerBlock", 0.8F));
                a.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, a, tensionDamage, school, params);
                if (b != null) {
                    b.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, b, tensionDamage, school, params);
                }
                // The midpoint burst is skipped when the beam particle did not resolve.
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, (start.f_82479_ + end.f_82479_) / 2, (start.f_82480_ + end.f_82480_) / 2, (start.f_82481_ + end.f_82481_) / 2, params, particle);
                }
            }
        }

        // Reel the pair back toward each other
        if (params.getBoolean("pullTogether", true)) {
            double slack = params.getFloat("slackDistance", 4.0F);
            if (start.m_82554_(end) > slack) {
                float pull = params.getFloat("pullStrength", 0.12F);
                // Each end is pushed along the vector toward the other end, so a and b close in on
                // each other; with b null only a is pulled toward the anchor.
                reel(a, end.m_82546_(start), pull);
                if (b != null) reel(b, start.m_82546_(end), pull);
            }
        }

        // The next tick is scheduled one tick later with tick + 1; this self-scheduling chain
        // alone carries the tether forward, and the guard at the top is what stops it.
        DelayedTaskScheduler.schedule(() -> tetherTick(level, caster, params, a, b, anchor, tick + 1, totalTicks), 1);
    }

    /**
     * push is derived from the flattened direction and strength, and only its X and Z are added to
     * the target's current m_20184_, so vertical motion is kept.
     */
    private static void reel(LivingEntity target, Vec3 direction, float strength) {
        Vec3 flat = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        // A near-zero horizontal offset, such as two entities stacked vertically, returns early
        // without changing motion.
        if (flat.m_82556_() < 1.0E-4) return;
        Vec3 push = flat.m_82541_().m_82490_(strength);
        target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0, push.f_82481_));
        target.f_19864_ = true;
    }
}
