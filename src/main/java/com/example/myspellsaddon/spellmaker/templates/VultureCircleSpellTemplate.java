/*
 * Runs a self-rescheduling summon spell. cast spawns 1 to 8 SpellVisualProp vultures and starts
 * tick, which schedules itself one tick later through DelayedTaskScheduler and passes the same
 * vulture list and busy array each time. Each tick places every non-busy vulture on a ring above
 * the caster. On each dive interval, tick sends the first free vulture along a SpellFx.arc to the
 * enemy with the lowest m_21223_/m_21233_ ratio under the wounded threshold. When the duration
 * runs out or caster.m_6084_() is false, all vultures are discarded.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spirit vultures circle above the caster. Periodically one vulture peels
 * off and targets the most wounded enemy below a health threshold — it travels to
 * them, deals damage based on their missing health (so wounded targets hurt
 * more), then returns to the circle.
 */
public class VultureCircleSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "vulture_circle"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Vulture Circle"; }

    /**
     * Template parameters come first, followed by SpellMakerUtil's shared DoT group, one particle
     * slot defaulting to crit, and the spell-only group.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:feather", "Vulture Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("vultures", 3, "Vultures"),
                ParamDef.intParam("durationTicks", 400, "Duration (ticks)"),
                ParamDef.floatParam("radius", 20f, "Hunting Radius"),
                ParamDef.floatParam("woundedPercent", 50f, "Only Dive on Enemies Below This Health (%)"),
                ParamDef.intParam("diveIntervalTicks", 30, "Ticks Between Dives"),
                ParamDef.floatParam("baseDamage", 4f, "Dive Damage"),
                ParamDef.floatParam("missingHealthPercent", 20f, "Extra Damage (% of the Target's Missing Health)")
        ));
        base.addAll(SpellMakerUtil.dotParams(false));
        base.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Duration is floored at 1 tick and the vulture count is clamped to 1..8, so a requested
        // 12 gives 8 props and an 8-slot busy array.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 400));
        int count = Math.max(1, Math.min(8, params.getInt("vultures", 3)));
        List<SpellVisualProp> vultures = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each prop lives for durationTicks + 40, which is longer than the tick loop that
            // discards it at the end.
            vultures.add(SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0, 10, 0),
                    params, "mainVisual", "minecraft:feather", durationTicks + 40));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.phantom.ambient", 1.0f, 0.6f);
        tick(level, caster, params, vultures, new boolean[count], 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, List<SpellVisualProp> vultures,
                      boolean[] busy, int elapsed, int maxTicks) {
        if (elapsed >= maxTicks || !caster.m_6084_()) {
            vultures.forEach(Entity::m_146870_);
            return;
        }
        Vec3 center = caster.m_20182_().m_82520_(0, 10, 0);
        for (int i = 0; i < vultures.size(); i++) {
            if (busy[i]) continue;
            // The angle advances 0.05 rad per tick, and the vultures are spaced evenly around the
            // ring: with 3 vultures the phase offsets are 0, 2.09 and 4.19 rad, on a ring of
            // horizontal radius 6 with a vertical bob of up to 0.6.
            double angle = elapsed * 0.05 + (Math.PI * 2.0 * i / vultures.size());
            Vec3 orbit = center.m_82520_(Math.cos(angle) * 6.0, Math.sin(elapsed * 0.07 + i) * 0.6, Math.sin(angle) * 6.0);
            vultures.get(i).place(orbit, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
        }
        // The interval is floored at 5. With the default of 30, dives are tried at elapsed 30, 60,
        // 90 and so on, and never at 0.
        int diveInterval = Math.max(5, params.getInt("diveIntervalTicks", 30));
        if (elapsed > 0 && elapsed % diveInterval == 0) {
            float woundedThreshold = params.getFloat("woundedPercent", 50f) / 100f;
            // An enemy qualifies only when its m_21223_ is strictly below threshold × m_21233_,
            // and the lowest ratio wins. At 50%, a target at 6/20 beats one at 8/20, and one at
            // 10/20 is excluded.
            LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("radius", 20f))
                    .stream()
                    .filter(e -> e.m_21223_() < e.m_21233_() * woundedThreshold)
                    .min(Comparator.comparingDouble(e -> e.m_21223_() / e.m_21233_()))
                    .orElse(null);
            int freeIndex = -1;
            // The lowest-index free vulture is chosen. If every vulture is mid-dive or no target
            // qualifies, this interval passes without a dive.
            for (int i = 0; i < busy.length; i++) { if (!busy[i]) { freeIndex = i; break; } }
            if (target != null && freeIndex >= 0) {
                busy[freeIndex] = true;
                SpellVisualProp vulture = vultures.get(freeIndex);
                final int vultureIndex = freeIndex;
                Vec3 startPos = vulture.m_20182_();
                Vec3 targetPos = target.m_20182_().m_82520_(0, target.m_20206_(), 0);
                SpellMakerUtil.playSoundId(level, startPos, "minecraft:entity.phantom.swoop", 1.2f, 0.8f);
                // Each outbound step places the vulture facing targetPos minus startPos. On
                // completion, the target is hit only if it is still m_6084_, and the return arc
                // starts either way.
                SpellFx.arc(level, null, startPos, targetPos, 10, -2.0, (pos, index) -> vulture.place(pos, targetPos.m_82546_(startPos)), pos -> {
                    if (target.m_6084_()) {
                        target.f_19802_ = 0;
                        // Damage is baseDamage plus missingHealthPercent of the health missing at
                        // impact. With the defaults, a target at 6 of 20 takes 4 + 14 × 0.2 = 6.8.
                        float missing = target.m_21233_() - target.m_21223_();
                        SpellMakerUtil.applyDamage(level, caster, caster, target,
                                params.getFloat("baseDamage", 4f) + missing * params.getFloat("missingHealthPercent", 20f) / 100f,
                                params.getString("school", "irons_spellbooks:blood"), params);
                        SpellParticles.send(level, ParticleTypes.f_123798_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 4, 0.2, 0.2, 0.2, 0.1);
                    }
                    // The return arc aims 10 above the caster's position at the moment of impact.
                    // Only its completion clears busy, which hands the vulture back to the orbit
                    // loop.
                    SpellFx.arc(level, null, pos, caster.m_20182_().m_82520_(0, 10, 0), 12, 2.0, (p, index) -> vulture.place(p, p.m_82546_(pos)), done -> busy[vultureIndex] = false);
                });
            }
        }
        // Scheduling this call with elapsed + 1 one tick ahead is what keeps the loop running.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, vultures, busy, elapsed + 1, maxTicks), 1);
    }
}
