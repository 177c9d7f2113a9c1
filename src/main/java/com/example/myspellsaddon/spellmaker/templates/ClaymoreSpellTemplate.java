/*
 * Places a prop ahead of the caster along SpellFx.flatForward and runs a loop that reschedules
 * itself every tick, watching a cone of fixed angle 55 out to triggerRange. Before armDelayTicks
 * the loop only waits. Once armed, it shows a marker every 20 ticks, and on the first tick the
 * cone query returns anything it discards the prop, draws 40 random shrapnel streaks and damages
 * the wider spray cone. The loop ends when it fires, when the prop fails m_6084_, or after
 * armedTicks steps, and the prop is discarded on every one of these exits.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

/** Claymore: a directional mine — after an arming delay it waits until something enters the trigger
 *  cone in front of the placed prop, then sprays a cone of shrapnel. Removing the prop cancels it. */
public class ClaymoreSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "claymore"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Claymore"; }

    /**
     * Own parameters first, then the shared DoT, particle-slot and spell-only groups; List.of is
     * wrapped so addAll can append.
     */
    @Override
    public List<ParamDef> params() {
        var ps = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:observer", "Mine Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("armedTicks", 600, "How Long It Stays Armed (ticks)"),
                ParamDef.intParam("armDelayTicks", 20, "Arming Delay (ticks)"),
                ParamDef.floatParam("triggerRange", 5f, "Trigger Range"),
                ParamDef.floatParam("sprayRange", 10f, "Shrapnel Range"),
                ParamDef.floatParam("sprayAngle", 50f, "Shrapnel Half-Angle"),
                ParamDef.floatParam("damage", 16.0f, "Shrapnel Damage")));
        ps.addAll(SpellMakerUtil.dotParams(false));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 forward = SpellFx.flatForward(caster);
        // The lay point is 0.8 blocks along the flat forward from the caster, raised by 0.2.
        Vec3 lay = caster.m_20182_().m_82549_(forward.m_82490_(0.8)).m_82520_(0, 0.2, 0);
        int armedTicks = Math.max(1, p.getInt("armedTicks", 600));
        // The prop is given armedTicks + 30 as its lifetime, 30 ticks beyond the loop, and the
        // loop discards it itself on every exit.
        SpellVisualProp mine = SpellVisualProp.spawn(level, lay, p, "mainVisual", "minecraft:observer", armedTicks + 30);
        mine.place(lay, forward);
        SpellMakerUtil.playSoundId(level, lay, "minecraft:block.tripwire.attach", 1f, 1f);
        // Tick 0 runs synchronously inside cast, and every later tick comes from the scheduler.
        tick(level, caster, p, mine, lay, forward, 0, armedTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp mine,
                      Vec3 lay, Vec3 forward, int tick, int maxTicks) {
        // A timeout and a prop that already failed m_6084_ both end here with a discard and no
        // further scheduling.
        if (!mine.m_6084_() || tick >= maxTicks) { mine.m_146870_(); return; }
        // armDelayTicks is re-read every tick; at the default 20 the trigger can first fire on
        // tick 20, and a delay equal to or above armedTicks means the mine never arms.
        boolean armed = tick >= p.getInt("armDelayTicks", 20);
        if (armed && tick % 20 == 0) // armed indicator
            SpellParticles.send(level, ParticleTypes.f_123762_, lay.f_82479_, lay.f_82480_ + 0.4, lay.f_82481_, 1, 0, 0, 0, 0);
        // Detection uses triggerRange and a fixed 55, separate from sprayRange and sprayAngle, so
        // the area that triggers the mine and the area it damages can differ.
        if (armed && !SpellFx.cone(level, caster, lay, forward, p.getFloat("triggerRange", 5f), 55).isEmpty()) {
            mine.m_146870_(); // single use — the trap is gone the instant it springs
            float range = p.getFloat("sprayRange", 10f);
            // Each streak turns forward about the vertical by a random yaw with x' = x cos − z sin
            // and z' = x sin + z cos. For draws of 0.75 at the defaults: yaw (0.75 − 0.5) × 2 × 50
            // = 25 degrees, height (0.75 − 0.3) × 0.3 = 0.135, length 10 × (0.5 + 0.375) = 8.75.
            for (int i = 0; i < 40; i++) { // shrapnel streaks across the spray cone
                double yaw = Math.toRadians((level.f_46441_.m_188500_() - .5) * 2 * p.getFloat("sprayAngle", 50f));
                Vec3 dart = new Vec3(forward.f_82479_ * Math.cos(yaw) - forward.f_82481_ * Math.sin(yaw),
                        (level.f_46441_.m_188500_() - .3) * 0.3,
                        forward.f_82479_ * Math.sin(yaw) + forward.f_82481_ * Math.cos(yaw));
                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123797_, lay,
                        lay.m_82549_(dart.m_82490_(range * (0.5 + level.f_46441_.m_188500_() * 0.5))), 3);
            }
            // Damage comes from a fresh cone query with sprayRange and sprayAngle, independent of
            // the random streaks, so the visuals never decide who is hit.
            for (LivingEntity t : SpellFx.cone(level, caster, lay, forward, range, p.getFloat("sprayAngle", 50f)))
                SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("damage", 16f),
                        p.getString("school", "irons_spellbooks:evocation"), p);
            SpellMakerUtil.playSoundId(level, lay, "minecraft:entity.generic.explode", 1.2f, 1.4f);
            return; // the mine's already discarded — end the chain here
        }
        // Only a tick that neither timed out nor fired reaches this line and continues the chain.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, mine, lay, forward, tick + 1, maxTicks), 1);
    }
}
