/*
 * Chains leaps across enemies' heads while the caster rides a seated prop pad. cast picks the
 * enemy nearest the aim point, seats the caster on the pad and starts the chain. hop moves the pad
 * along one arc to a head, stomps on arrival, picks the next target and calls itself again from
 * the arc's completion callback. Each call shares one stomped set, so the chain can only continue
 * while SpellFx.arc invokes that callback. finish releases the pad whenever the chain ends.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Head Hopper. Anchored to a visible bounce-pad prop, the caster leaps to an enemy's
// head, stomps it for damage + a short daze, and then hops to the nearest unstomped
// enemy within hopRange (up to maxHops). Each next destination is resolved on arrival
// from where the current hop landed.
public class HeadHopperSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "head_hopper";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Head Hopper";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>();
        defs.addAll(SpellSeats.seatParams("minecraft:slime_ball", "Bounce Pad Visual"));
        defs.addAll(List.of(
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 20.0f, "First Leap Range"),
            ParamDef.floatParam("hopRange", 8.0f, "Hop Range Between Heads"),
            ParamDef.intParam("maxHops", 6, "Max Hops"),
            ParamDef.intParam("hopTicks", 8, "Ticks per Hop"),
            ParamDef.floatParam("stompDamage", 7.0f, "Stomp Damage"),
            ParamDef.intParam("dazeTicks", 20, "Daze After Each Stomp (ticks)")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound-spell override handles the cast, no pad is seated and no hop runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 20.0f));
        // The first target is the enemy within 6 blocks of the aim point with the smallest
        // m_20238_ to it; with none, nothing is seated.
        LivingEntity first = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0D).stream()
            .min(Comparator.comparingDouble(e -> e.m_20238_(aim)))
            .orElse(null);
        if (first == null) return;

        // Clamped to at least 1 so the first stomp always gets a hop.
        int maxHops = Math.max(1, params.getInt("maxHops", 6));
        // The pad's lifetime covers maxHops + 2 hop durations plus 20 ticks; with the defaults
        // that is (6 + 2) * 8 + 20 = 84 ticks.
        SpellVisualProp pad = SpellSeats.seat(level, caster, params, "minecraft:slime_ball",
            (maxHops + 2) * Math.max(4, params.getInt("hopTicks", 8)) + 20);
        // If no pad could be seated the chain never starts.
        if (pad == null) return;

        // The first arc starts at the caster's own position with an empty stomped set and hop
        // index 0.
        hop(level, caster, params, pad, caster.m_20182_(), first, new HashSet<>(), 0, maxHops);
    }

    private void hop(ServerLevel level, LivingEntity caster, ParamValues params,
                     SpellVisualProp pad, Vec3 from, LivingEntity target,
                     Set<LivingEntity> stomped, int hopIndex, int maxHops) {
        // A null target, a used-up hop count or an unseated caster all end the chain through
        // finish, so the pad is released on every exit.
        if (target == null || hopIndex >= maxHops || !SpellSeats.isSeated(pad, caster)) {
            finish(caster, pad);
            return;
        }
        // Uses the same floor of 4 as cast, so each arc matches the duration the pad lifetime was
        // sized for.
        int hopTicks = Math.max(4, params.getInt("hopTicks", 8));
        // Adding the target before its arc keeps it out of the next-target search in the
        // completion callback.
        stomped.add(target);
        // The head point is fixed when the hop starts; the arc does not follow a target that moves
        // mid-flight.
        Vec3 headPos = target.m_20182_().m_82520_(0.0D, target.m_20206_(), 0.0D);
        // Each arc step re-places the pad at the arc position, facing along the offset from the
        // start, only while the caster is still seated.
        SpellFx.arc(level, null, from, headPos, hopTicks, 2.5D, (pos, t) -> {
            if (SpellSeats.isSeated(pad, caster)) SpellSeats.place(pad, caster, pos, pos.m_82546_(from));
        }, lastPos -> {
            // Seating is checked again on landing because the caster can leave the pad during the
            // arc.
            if (!SpellSeats.isSeated(pad, caster)) {
                finish(caster, pad);
                return;
            }
            // Stomp: the invulnerability window is reset so every stomp lands.
            Vec3 stompPos = target.m_6084_() ? target.m_20182_().m_82520_(0.0D, target.m_20206_(), 0.0D) : lastPos;
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                    params.getFloat("stompDamage", 7.0f), params.getString("school", "irons_spellbooks:evocation"), params);
                // Daze is a level-4 effect (amplifier 4) with ambient and visible both false,
                // lasting at least 1 tick.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    Math.max(1, params.getInt("dazeTicks", 20)), 4, false, false));
                target.m_5997_(0.0D, -0.4D, 0.0D);
                target.f_19864_ = true;
            }
            SpellParticles.send(level, ParticleTypes.f_123753_, stompPos.f_82479_, stompPos.f_82480_, stompPos.f_82481_, 12, 0.3D, 0.1D, 0.3D, 0.1D);
            // Pitch climbs 0.08 per hop: hop 0 plays at 1.0 and hop 5 at 1.4.
            SpellMakerUtil.playSoundId(level, stompPos, "minecraft:entity.slime.jump", 1.0f, 1.0f + hopIndex * 0.08f);
            // The next target is the nearest unstomped enemy around where this hop landed.
            LivingEntity next = DrawnSpellUtil.enemiesNear(level, caster, stompPos,
                    params.getFloat("hopRange", 8.0f)).stream()
                .filter(e -> !stomped.contains(e))
                .min(Comparator.comparingDouble(e -> e.m_20238_(stompPos)))
                .orElse(null);
            // A null next target ends the chain at the top of the next call.
            hop(level, caster, params, pad, stompPos, next, stomped, hopIndex + 1, maxHops);
        });
    }

    /**
     * Ends the chain by releasing the pad, setting the caster's vertical velocity to 0.7 while
     * keeping horizontal motion, zeroing f_19789_ and adding a 40-tick effect.
     */
    private void finish(LivingEntity caster, SpellVisualProp pad) {
        SpellSeats.release(pad);
        caster.m_20334_(caster.m_20184_().f_82479_, 0.7D, caster.m_20184_().f_82481_);
        caster.f_19864_ = true;
        caster.f_19789_ = 0.0f;
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 40, 0, false, false));
    }
}
