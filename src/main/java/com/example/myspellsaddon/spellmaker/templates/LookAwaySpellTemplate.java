/*
 * Picks every Mob in a cone in front of the caster. For a set number of ticks it keeps turning
 * them to face away from the caster and sends them walking away, then strikes each remaining one
 * once. cast builds the affected list and hands it to tick, which reschedules itself with a
 * one-tick delay. The same list passes through every call and is pruned in place, so only this
 * chain uses it. If nothing in the cone is a Mob, the cast ends with no sound and no ticks.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Control template: a cone of mobs is forced to face and walk away from the caster, then takes a parting strike. */
public class LookAwaySpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "look_away"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Look Away"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList so the shared groups can be appended after these entries.
        List<ParamDef> values = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 14.0F, "Cone Range"),
                ParamDef.floatParam("coneAngle", 50.0F, "Cone Half-Angle"),
                ParamDef.intParam("durationTicks", 100, "Duration (ticks)"),
                ParamDef.floatParam("damage", 3.0F, "Parting Strike Damage"),
                ParamDef.floatParam("backstabMultiplier", 2.5F, "Parting Strike Multiplier (they're facing away)")));
        values.addAll(SpellMakerUtil.dotParams(false));
        values.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        values.addAll(SpellMakerUtil.spellOnlyParams());
        return values;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        List<Mob> affected = new ArrayList<>();
        for (LivingEntity target : SpellFx.cone(level, entity, entity.m_146892_(), entity.m_20154_(),
                values.getFloat("range", 14.0F), values.getFloat("coneAngle", 50.0F))) {
            // Only Mob instances are kept, because the steering below uses Mob-only calls. Other
            // living entities in the cone are left alone.
            if (target instanceof Mob mob) {
                affected.add(mob);
                SpellParticles.send(level, ParticleTypes.f_123765_, mob.m_20185_(), mob.m_20188_(), mob.m_20189_(), 10, 0.2, 0.2, 0.2, 0.02);
            }
        }
        if (affected.isEmpty()) return;
        SpellMakerUtil.playSoundId(level, entity.m_20182_(), "minecraft:entity.illusioner.cast_spell", 1.0F, 0.8F);
        // durationTicks is clamped to at least 1.
        tick(level, entity, values, affected, 0, Math.max(1, values.getInt("durationTicks", 100)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<Mob> mobs, int tick, int end) {
        // Mobs whose m_6084_ is false are dropped from the shared list each tick. Once the list is
        // empty the chain stops, and no parting strike happens.
        mobs.removeIf(m -> !m.m_6084_());
        if (mobs.isEmpty()) return;
        // Each remaining mob takes damage × backstabMultiplier once, for example 3 × 2.5 = 7.5
        // with the defaults.
        if (tick >= end) {
            String school = values.getString("school", "irons_spellbooks:eldritch");
            for (Mob mob : mobs) {
                mob.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, mob,
                        values.getFloat("damage", 3.0F) * values.getFloat("backstabMultiplier", 2.5F), school, values);
                SpellParticles.send(level, ParticleTypes.f_123797_, mob.m_20185_(),
                        mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
            }
            return;
        }
        for (Mob mob : mobs) {
            // A mob aiming at the caster or at one of the caster's allies has its target cleared.
            // This repeats every tick, so a target picked up again is cleared on the next tick.
            if (mob.m_5448_() == caster || (mob.m_5448_() != null && DrawnSpellUtil.isAlly(caster, mob.m_5448_()))) {
                mob.m_6710_(null);
            }
            Vec3 away = mob.m_20182_().m_82546_(caster.m_20182_());
            // Yaw follows the away vector. An away of (0, 0, 1) gives atan2(0, 1) = 0 degrees, and
            // (1, 0, 0) gives atan2(-1, 0) = -90 degrees, and the same value is written to all
            // four yaw fields.
            float yaw = (float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_));
            mob.m_146922_(yaw);
            mob.f_19859_ = yaw;
            mob.f_20883_ = yaw;
            mob.f_20885_ = yaw;
            mob.m_21563_().m_24946_(mob.m_20185_() + away.f_82479_, mob.m_20188_(), mob.m_20189_() + away.f_82481_);
            // Every 20 ticks, starting at tick 0, a navigation call is aimed 4 blocks along
            // m_82541_ of away, with 0.8 as its last argument.
            if (tick % 20 == 0) {
                mob.m_21573_().m_26519_(mob.m_20185_() + away.m_82541_().f_82479_ * 4.0, mob.m_20186_(),
                        mob.m_20189_() + away.m_82541_().f_82481_ * 4.0, 0.8);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, mobs, tick + 1, end), 1);
    }
}
