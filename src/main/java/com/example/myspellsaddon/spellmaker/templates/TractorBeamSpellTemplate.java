/*
 * Each call to cast during a hold advances HoldTracker, picks or keeps a target in the static
 * LOCKED map keyed by caster UUID, damages it, spawns an emitter prop and queues ten pull steps at
 * delays 0 to 9. pull rereads LOCKED on every step and stops once the entry no longer names the
 * same entity, which is how a release or a new target halts stale steps. release is the callback
 * handed to HoldTracker. It takes the entry out of LOCKED and slams the target only when it is
 * close enough.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Hold to lock onto the nearest entity in the beam and pull it toward the caster; releasing
// while the target is within slam distance slams it down in front of the caster.
public class TractorBeamSpellTemplate implements SpellMakerTemplate {
    /**
     * Shared by every caster of this template. An entry lasts from a successful target pick until
     * release removes it or a later search finds nothing.
     */
    private static final Map<UUID, LivingEntity> LOCKED = new HashMap<>();

    @Override
    public String id() {
        return "tractor_beam";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Tractor Beam (Hold)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 200;
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lodestone", "Emitter Visual"),
                ParamDef.particleParam("particle", "minecraft:reverse_portal", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0f, "Range"),
                ParamDef.floatParam("pullSpeed", 0.5f, "Pull Speed (blocks/tick)"),
                ParamDef.floatParam("pulseDamage", 2.0f, "Damage per Pulse"),
                ParamDef.floatParam("slamDistance", 4.0f, "Slam If Released Within This Distance"),
                ParamDef.floatParam("slamDamage", 14.0f, "Slam Damage")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // A pulse number of 1 forces a fresh target search even if an entry survived in LOCKED.
        // The registered callback ignores the held tick count it receives.
        int pulse = HoldTracker.pulse(caster, id(), 15, heldTicks -> release(level, caster, params));
        LivingEntity target = LOCKED.get(caster.m_20148_());
        // A missing target, or one that fails m_6084_, also triggers the search, so a lock carries
        // across pulses only while the same entity stays valid.
        if (pulse == 1 || target == null || !target.m_6084_()) {
            Vec3 eye = caster.m_146892_();
            Vec3 look = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 24.0f));
            // Of the entities SpellFx.line finds between the eye and the look point, the one with
            // the smallest m_20280_ to the caster becomes the target.
            target = SpellFx.line(level, caster, eye, look, 0.8).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20280_(caster)))
                    .orElse(null);
            // Finding nothing clears any old lock, which also stops pull steps still queued for
            // it, and this pulse deals no damage.
            if (target == null) {
                LOCKED.remove(caster.m_20148_());
                return;
            }
            LOCKED.put(caster.m_20148_(), target);
        }
        LivingEntity locked = target;
        // f_19802_ is zeroed before each damage call, both here and in release.
        locked.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, locked,
                params.getFloat("pulseDamage", 2.0f), params.getString("school", "irons_spellbooks:ender"), params);
        // The emitter is spawned one block ahead of the eye along m_20154_, and each queued pull
        // step moves it again.
        SpellVisualProp emitter = SpellVisualProp.spawn(level, caster.m_146892_().m_82549_(caster.m_20154_()),
                params, "mainVisual", "minecraft:lodestone", 11);
        for (int tick = 0; tick < 10; tick++) {
            // Every queued step captures the same locked entity and emitter, so if the target
            // changes in between, the old steps exit on their LOCKED check.
            DelayedTaskScheduler.schedule(() -> pull(level, caster, params, locked, emitter), tick);
        }
    }

    private void pull(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity locked,
                      SpellVisualProp emitter) {
        if (!caster.m_6084_() || !locked.m_6084_() || LOCKED.get(caster.m_20148_()) != locked) {
            return;
        }
        Vec3 emitterPos = SpellMakerUtil.castOrigin(caster).m_82549_(caster.m_20154_());
        emitter.place(emitterPos, caster.m_20154_());
        Vec3 lockedCenter = locked.m_20182_().m_82520_(0.0, locked.m_20206_() * 0.5, 0.0);
        SpellMakerUtil.spawnParticleLine(level,
                SpellFx.particle(params, "particle", "minecraft:reverse_portal", ParticleTypes.f_123789_),
                emitterPos, lockedCenter, 6);
        // The pull aims from the target's feet at half a block above the caster's position. A
        // target already within 1.8 of that point is left still, though the beam particles are
        // still drawn.
        Vec3 toCaster = caster.m_20182_().m_82520_(0.0, 0.5, 0.0).m_82546_(locked.m_20182_());
        if (toCaster.m_82553_() > 1.8) {
            // Example: pullSpeed 0.5 sets a velocity of length 0.5 toward the caster, then adds
            // 0.04 upward.
            Vec3 v = toCaster.m_82541_().m_82490_(params.getFloat("pullSpeed", 0.5f));
            locked.m_20334_(v.f_82479_, v.f_82480_ + 0.04, v.f_82481_);
            locked.f_19864_ = true;
            locked.f_19789_ = 0.0f;
        }
    }

    private void release(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Removing the entry first makes any pull steps still queued fail their LOCKED check,
        // whether or not a slam follows.
        LivingEntity locked = LOCKED.remove(caster.m_20148_());
        // Example: with slamDistance 4, a target 3.5 away is slammed, while one 5 away is simply
        // released.
        if (locked == null || !locked.m_6084_() || locked.m_20270_(caster) > params.getFloat("slamDistance", 4.0f)) {
            return;
        }
        // The slam point is 1.5 blocks along the caster's flat forward direction. The target is
        // moved there, given a downward velocity of 0.5 and then damaged with slamDamage.
        Vec3 slamPos = caster.m_20182_().m_82549_(SpellFx.flatForward(caster).m_82490_(1.5));
        locked.m_6021_(slamPos.f_82479_, slamPos.f_82480_, slamPos.f_82481_);
        locked.m_20334_(0.0, -0.5, 0.0);
        locked.f_19864_ = true;
        locked.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, locked,
                params.getFloat("slamDamage", 14.0f), params.getString("school", "irons_spellbooks:ender"), params);
        SpellParticles.send(level, ParticleTypes.f_123813_, slamPos.f_82479_, slamPos.f_82480_ + 0.2, slamPos.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        SpellMakerUtil.playSoundId(level, slamPos, "minecraft:entity.iron_golem.attack", 1.2f, 0.7f);
    }
}
