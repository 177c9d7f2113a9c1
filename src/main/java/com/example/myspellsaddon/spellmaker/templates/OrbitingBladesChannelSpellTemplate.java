/*
 * Spawns a ring of block-bolt projectiles that circle the caster for a capped number of ticks and
 * pulse contact damage at entities near each blade. cast clamps the duration and blade count,
 * spawns and configures each blade, then hands the list to orbitTick. orbitTick moves every blade
 * once per pass and reschedules itself through DelayedTaskScheduler with a one-tick delay. The
 * blade list, caster and ParamValues are shared by every scheduled call, while the running angle
 * and tick counter are passed forward as arguments. The chain ends and removes the remaining
 * blades when the caster fails its m_6084_ check, the tick budget runs out, or every blade reports
 * m_213877_.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OrbitingBladesChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Hard ceiling on channelTicks, so a configured 500 still yields 200 orbit passes.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Ceiling on bladeCount: values above 8 are clamped to 8, and values below 1 become 1.
     */
    private static final int MAX_BLADE_COUNT = 8;

    @Override public String id()                    { return "orbiting_blades_channel"; }
    @Override public TemplateCategory category()    { return TemplateCategory.CHANNELING; }
    @Override public String displayName()           { return "Orbiting Blades Channel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("bladeBlockVisual",       "minecraft:iron_block",          "Blade Block Visual"),
            ParamDef.particleParam("trailParticle",      "minecraft:crit",                "Blade Trail Particle"),
            ParamDef.schoolParam("school",               "irons_spellbooks:evocation",    "School"),
            ParamDef.intParam("channelTicks",            100,                             "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("bladeCount",              3,                               "Number of Orbiting Blades (capped at 8)"),
            ParamDef.floatParam("orbitRadius",           2.5f,                            "Orbit Radius Around the Caster"),
            ParamDef.floatParam("spinSpeed",             0.25f,                           "Radians Per Tick"),
            ParamDef.floatParam("verticalOffset",        1.0f,                            "Height Above the Caster's Feet the Ring Orbits At"),
            ParamDef.intParam("tickInterval",            5,                               "Ticks Between Each Contact Damage Check"),
            ParamDef.floatParam("hitRadius",             0.8f,                            "Contact Radius Around Each Blade"),
            ParamDef.floatParam("damagePerPulse",        3.0f,                            "Damage Per Pulse to Anyone Caught by a Blade"),
            ParamDef.boolParam("damageOverTime",         false,                           "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks",        60,                              "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval",         10,                              "DoT Tick Interval (ticks)")
        ));
        // The shared spell-only parameters are appended after this template's own, so the template
        // entries lead the list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override handles the cast, no blades are spawned and no orbit starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Clamped to [1, 200]: a configured 0 becomes 1, so orbitTick runs a single pass at tick 0
        // and ends on tick 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        int bladeCount = Math.min(MAX_BLADE_COUNT, Math.max(1, values.getInt("bladeCount", 3)));

        List<CraftedBlockBoltProjectile> blades = new ArrayList<>();
        for (int i = 0; i < bladeCount; i++) {
            CraftedBlockBoltProjectile blade = new CraftedBlockBoltProjectile(level, caster);
            blade.configure(values, "bladeBlockVisual", "minecraft:iron_block");
            // Disable the bolt's own impact damage - the channel pulses damage
            // on its own contact-based tick interval instead.
            blade.setImpactStats(0f, 0f, null);
            blade.m_20242_(true); // no gravity - blades are positioned by the orbit each tick
            blade.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:crit")));
            // Blades spawn one block above the caster, but the first orbitTick call, made directly
            // at the end of cast, moves every blade onto the ring before any tick passes.
            blade.m_6034_(caster.m_20185_(), caster.m_20186_() + 1.0, caster.m_20189_());
            level.m_7967_(blade);
            blades.add(blade);
        }

        // Starts the orbit at angle 0 and tick 0; this first pass runs inside cast, and later
        // passes come from the scheduler.
        orbitTick(level, caster, values, blades, 0.0, 0, channelTicks);
    }

    private void orbitTick(ServerLevel level, LivingEntity caster, ParamValues values, List<CraftedBlockBoltProjectile> blades, double angle, int tick, int maxTicks) {
        // Removed blades are detected through m_213877_; once every blade reports it there is
        // nothing left to orbit.
        boolean allGone = blades.stream().allMatch(b -> b.m_213877_());
        if (!caster.m_6084_() || tick >= maxTicks || allGone) {
            // Cleanup path: blades that do not yet report m_213877_ get m_146870_, so an ended
            // channel does not leave blades behind.
            blades.forEach(b -> { if (!b.m_213877_()) b.m_146870_(); });
            return;
        }

        // Orbit settings are reread from values on every pass instead of being captured once in
        // cast.
        float orbitRadius = values.getFloat("orbitRadius", 2.5f);
        float spinSpeed = values.getFloat("spinSpeed", 0.25f);
        float verticalOffset = values.getFloat("verticalOffset", 1.0f);
        Vec3 center = caster.m_20182_().m_82520_(0, verticalOffset, 0);
        // The angle advances by spinSpeed radians per pass; at the default 0.25 one revolution
        // takes about 25 ticks (2π / 0.25 ≈ 25.1).
        double nextAngle = angle + spinSpeed;

        int tickInterval = Math.max(1, values.getInt("tickInterval", 5));
        // Damage pulses on ticks divisible by tickInterval, including tick 0; with the default 5,
        // a 100-tick channel pulses on ticks 0, 5, ..., 95, twenty times in all.
        boolean damageThisTick = tick % tickInterval == 0;
        String school = values.getString("school", "irons_spellbooks:evocation");
        float hitRadius = values.getFloat("hitRadius", 0.8f);
        float damagePerPulse = values.getFloat("damagePerPulse", 3.0f);
        // The hit set exists only on pulse ticks and is shared by all blades in this pass, so a
        // target touching two blades at once takes one pulse, not two.
        Set<LivingEntity> alreadyHit = damageThisTick ? new HashSet<>() : null;

        for (int i = 0; i < blades.size(); i++) {
            CraftedBlockBoltProjectile blade = blades.get(i);
            if (blade.m_213877_()) continue;

            // Blades are spaced by index over the full list size, removed ones included. With 3
            // blades the offsets are 0, 2π/3 and 4π/3, and surviving blades keep their slots when
            // one is gone.
            double a = nextAngle + (2 * Math.PI * i / blades.size());
            // The ring lies flat: x and z follow the cosine and sine of the angle at orbitRadius,
            // while y stays at the center's height.
            Vec3 pos = center.m_82520_(Math.cos(a) * orbitRadius, 0.0, Math.sin(a) * orbitRadius);
            blade.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

            if (damageThisTick) {
                // Contact is checked around the blade's new position after it moves, so hits
                // follow the current ring rather than the previous one.
                List<LivingEntity> near = SpellMakerUtil.gatherInRadius(level, pos, hitRadius, caster);
                for (LivingEntity target : near) {
                    if (alreadyHit.add(target)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damagePerPulse, school, values);
                    }
                }
            }
        }

        // Reschedules one tick later with the advanced angle and tick. The lambda captures the
        // same blades list, so every later pass works on the same entities.
        DelayedTaskScheduler.schedule(() -> orbitTick(level, caster, values, blades, nextAngle, tick + 1, maxTicks), 1);
    }
}
