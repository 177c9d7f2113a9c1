/*
 * Drains the caster's health a little on each server tick of a channel, then spends the drained
 * total on one area strike around the caster. cast runs channelTick at tick 0. channelTick then
 * reschedules itself one tick later through DelayedTaskScheduler and carries the running reserved
 * total as an argument, not as a field, so separate casts share no state. When the duration runs
 * out or no health is left above the floor, release turns the total into a larger radius, a damage
 * multiplier and a heal proportional to the damage dealt.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.phys.AABB;

/**
 * Blood Sacrament: channel to reserve a percentage of maximum life each tick,
 * never taking the caster below 1 HP. On release, reserved life becomes a
 * damage burst around the caster that scales with the total life reserved,
 * and a fraction of the damage dealt is leeched back to the caster.
 */
public class BloodSacramentSpellTemplate implements SpellMakerTemplate {

    // Reserving life never takes the caster below this health.
    private static final float MIN_HEALTH_FLOOR = 1.0F;

    @Override public String id() { return "blood_sacrament"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Blood Sacrament"; }

    /**
     * Builds a new mutable list on each call: the template's own parameters first, then one
     * particle slot and the shared spell-only parameters from SpellMakerUtil.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Channel Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:sweep_attack", "Release Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("minDamage", 21.0F, "Min Damage"),
                ParamDef.floatParam("maxDamage", 32.0F, "Max Damage"),
                ParamDef.floatParam("baseRadius", 2.0F, "Base Radius"),
                ParamDef.intParam("channelDurationTicks", 60, "Channel Duration (ticks)"),
                ParamDef.floatParam("reservePercentPerTick", 0.5F, "Life Reserved Per Tick (% of max health)"),
                ParamDef.floatParam("leechPercent", 0.02F, "Life Leeched As Damage Dealt (0-1)"),
                ParamDef.floatParam("moreDamagePer10Reserved", 0.8F, "More Hit Damage Per 10 Life Reserved"),
                ParamDef.floatParam("moreAilmentDamagePer10Reserved", 0.4F, "More DoT Damage Per 10 Life Reserved"),
                ParamDef.floatParam("radiusPerPercentReserved", 0.03F, "Radius (m) Per 1% Life Reserved"),
                ParamDef.boolParam("damageOverTime", false, "Deal As Damage Over Time (uses Ailment scaling)"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When tryBoundSpellOverride reports that it handled the cast, no channel starts and no
        // health is taken.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) { return; }
        // Clamped to at least 1, so the progress division in channelTick never divides by zero and
        // the channel always runs at least one tick.
        int duration = Math.max(1, v.getInt("channelDurationTicks", 60));
        // A percent, not a fraction: 0.5 means 0.5% of max health per tick.
        float reservePercent = v.getFloat("reservePercentPerTick", 0.5F);
        // The first tick runs at once inside this call with nothing reserved yet. The channel
        // particle is resolved once here and reused by every later tick.
        channelTick(level, caster, v, 0, 0.0F, duration, reservePercent,
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:soul")));
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v,
                             int tick, float reservedSoFar, int duration, float reservePercent,
                             ParticleOptions options) {
        // Ends the chain silently once the caster is no longer alive, so release never fires and
        // the reserved health is simply lost.
        if (!caster.m_6084_()) { return; }

        // Reserve life: strip a percentage of max health, stopping at the 1 HP floor.
        float maxHp = caster.m_21233_();
        // Example: 20 max health at 0.5 gives 20 * 0.005 = 0.1 health per tick.
        float toReserve = maxHp * (reservePercent / 100.0F);
        // Health above the floor. It is 0 when the caster is at or below 1 HP, so reserving never
        // pushes health lower.
        float headroom = Math.max(0.0F, caster.m_21223_() - MIN_HEALTH_FLOOR);
        float reserveNow = Math.min(toReserve, headroom);
        // Health is written only when something was actually taken.
        if (reserveNow > 0.0F) {
            caster.m_21153_(caster.m_21223_() - reserveNow);
            caster.f_19864_ = true;
        }
        // Running total handed to the next tick. With 20 max health and enough headroom, 60 ticks
        // reserve 6.0.
        float reservedTotal = reservedSoFar + reserveNow;

        if (options != null) {
            // Burst particles around the caster while channeling.
            double progress = Math.min(1.0, (tick + 1.0) / duration);
            double radius = 0.5 + progress * 1.5;
            SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 0.1, caster.m_20189_(),
                    v, options);
        }

        // With duration 60, ticks 0 through 59 run and release fires during tick 59.
        int nextTick = tick + 1;
        // True only when health was wanted but none was available, meaning the caster sits at the
        // floor. A reserve percent of 0 never triggers it, so the channel then runs its full
        // duration.
        boolean headroomEmpty = reserveNow <= 0.0F && toReserve > 0.0F;
        if (nextTick >= duration || headroomEmpty) {
            release(level, caster, v, reservedTotal);
            return;
        }
        DelayedTaskScheduler.schedule(() ->
                channelTick(level, caster, v, nextTick, reservedTotal, duration, reservePercent, options), 1);
    }

    /**
     * Reads every setting from v at release time, not at cast time, and turns the reserved total
     * into a single strike.
     */
    private void release(ServerLevel level, LivingEntity caster, ParamValues v, float reserved) {
        float minDamage = v.getFloat("minDamage", 21.0F);
        float maxDamage = v.getFloat("maxDamage", 32.0F);
        float baseRadius = v.getFloat("baseRadius", 2.0F);
        float leechPercent = v.getFloat("leechPercent", 0.02F);
        float moreDamagePer10 = v.getFloat("moreDamagePer10Reserved", 0.8F);
        float moreAilmentPer10 = v.getFloat("moreAilmentDamagePer10Reserved", 0.4F);
        float radiusPerPercent = v.getFloat("radiusPerPercentReserved", 0.03F);
        String school = v.getString("school", "irons_spellbooks:blood");
        boolean dot = v.getBoolean("damageOverTime", false);
        int dotDuration = v.getInt("dotDurationTicks", 60);
        int dotInterval = v.getInt("dotTickInterval", 10);

        ParticleOptions options = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("burstParticle", "minecraft:sweep_attack"));

        float maxHp = caster.m_21233_();
        // Reserved life as a percent of max health, with a guard against zero max health. Example:
        // 6 of 20 gives 30, so the radius is 2 + 0.03 * 30 = 2.9.
        float reservedPercent = maxHp > 0.0F ? (reserved / maxHp) * 100.0F : 0.0F;
        float radius = baseRadius + radiusPerPercent * reservedPercent;

        // More damage per 10 life reserved, applied multiplicatively to the random roll.
        float baseDamage = minDamage + level.f_46441_.m_188501_() * (maxDamage - minDamage);
        // Example: 6 reserved with the hit setting 0.8 gives 1 + 0.8 * 0.6 = 1.48. Turning on
        // damageOverTime switches to the ailment setting instead.
        float more = 1.0F + (dot ? moreAilmentPer10 : moreDamagePer10) * (reserved / 10.0F);
        float finalDamage = baseDamage * more;

        if (options != null) {
            SpellParticles.send(level, options, caster.m_20185_(), caster.m_20186_() + 0.2, caster.m_20189_(),
                    30, radius * 0.4, 0.3, radius * 0.4, 0.05D);
        }

        // A cube of half-width radius around the caster's position, so its corners reach farther
        // than radius.
        AABB box = new AABB(caster.m_20185_() - radius, caster.m_20186_() - radius, caster.m_20189_() - radius,
                caster.m_20185_() + radius, caster.m_20186_() + radius, caster.m_20189_() + radius);
        float damageDealt = 0.0F;
        // Every living entity in the box other than the caster takes the same damage, because the
        // roll happens once and not once per target.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                entity -> entity != caster && entity.m_6084_())) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, finalDamage, school,
                    dot, dotDuration, dotInterval);
            // Adds finalDamage for each target, whatever applyDamage actually did to that target.
            damageDealt += finalDamage;
        }

        // Leech a fraction of the total damage dealt back into the caster.
        if (damageDealt > 0.0F && leechPercent > 0.0F) {
            // Example: two targets at 40 each with 0.02 heal the caster by 80 * 0.02 = 1.6.
            caster.m_5634_(damageDealt * leechPercent);
        }
    }
}
