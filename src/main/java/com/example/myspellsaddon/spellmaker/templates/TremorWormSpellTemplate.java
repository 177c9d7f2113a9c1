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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Strikes and launches enemies who move around inside the area.
 *
 * <p>The worm is anchored at the caster's position. For the duration, every enemy in radius is re-measured each
 * tick; on each strike interval the living enemy that covered the most ground (at least the minimum movement)
 * since the last check is struck, so standing still is the safest option. Tremor particles appear periodically
 * at random spots inside the area, and the strike sends a prop up from below the target before launching it.</p>
 */
public class TremorWormSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "tremor_worm"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }

    @Override
    public String displayName() { return "Tremor Worm"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:mud", "Worm Head Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("radius", 16.0f, "Hunting Radius"),
                ParamDef.intParam("durationTicks", 300, "Duration (ticks)"),
                ParamDef.intParam("strikeIntervalTicks", 40, "Ticks Between Strikes"),
                ParamDef.floatParam("minMovement", 1.0f, "Movement Needed to Be Noticed (blocks)"),
                ParamDef.floatParam("damage", 12.0f, "Strike Damage"),
                ParamDef.floatParam("launch", 1.0f, "Launch Strength")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:mycelium"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.rooted_dirt.break", 1.4f, 0.4f);
        // The center is fixed at the caster's position at cast time; both maps persist across
        // every tick of this one cast.
        tick(level, caster, params, caster.m_20182_(), new HashMap<>(), new HashMap<>(), 0,
                Math.max(1, params.getInt("durationTicks", 300)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 center,
                      Map<LivingEntity, Vec3> previous, Map<LivingEntity, Double> coverage,
                      int age, int duration) {
        // The duration has no caster-alive check, so it runs its full length even if the caster
        // dies.
        if (age >= duration) return;
        float radius = params.getFloat("radius", 16.0f);

        // Re-measure every mover. The map only records ground actually walked, so standing still never scores.
        for (LivingEntity mover : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            // The first sighting only records a position; distance is counted from the second tick
            // an enemy is in range.
            Vec3 last = previous.put(mover, mover.m_20182_());
            // Enemies leaving and re-entering the radius are measured from their last recorded
            // spot, so the gap counts as movement.
            if (last != null) coverage.merge(mover, mover.m_20182_().m_82554_(last), Double::sum);
        }

        // Periodic tremor particles at a random spot inside the radius.
        if (age % 20 == 0) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            Vec3 spot = SpellMakerUtil.groundSnap(level, caster, center.m_82520_(
                    Math.cos(angle) * radius * 0.6, 1.0, Math.sin(angle) * radius * 0.6));
            SpellParticles.send(level, ParticleTypes.f_123757_, spot.f_82479_, spot.f_82480_ + 0.1,
                    spot.f_82481_, 8, 0.5, 0.0, 0.5, 0.0);
        }

        // Strikes are never closer together than 10 ticks.
        int interval = Math.max(10, params.getInt("strikeIntervalTicks", 40));
        // No strike at age 0, since no movement has been measured yet.
        if (age > 0 && age % interval == 0) {
            // Strike the living mover that covered the most ground, then reset the tally.
            double noticed = params.getFloat("minMovement", 1.0f);
            LivingEntity target = coverage.entrySet().stream()
                    .filter(entry -> entry.getKey().m_6084_() && entry.getValue() >= noticed)
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            // The tally is cleared even when no one qualifies, so each interval judges only
            // movement since the last check.
            coverage.clear();
            if (target != null) strike(level, caster, params, target);
        }

        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, center, previous, coverage,
                age + 1, duration), 1);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target) {
        Vec3 at = target.m_20182_();
        // The visual rises from 1.5 below to 3 above the target's feet over 6 steps; the damage
        // and launch below apply right away, not when it arrives.
        Vec3 from = at.m_82492_(0.0, 1.5, 0.0);
        Vec3 to = at.m_82520_(0.0, 3.0, 0.0);
        SpellFx.travel(level, SpellVisualProp.spawn(level, from, params, "mainVisual", "minecraft:mud", 20), from, to, 6,
                (pos, step) -> SpellParticles.send(level, ParticleTypes.f_123757_, pos.f_82479_, pos.f_82480_,
                        pos.f_82481_, 6, 0.4, 0.2, 0.4, 0.05), null);
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("damage", 12.0f),
                params.getString("school", "irons_spellbooks:nature"), params);
        // Horizontal velocity is cut to 20% so the launch is mostly straight up.
        target.m_20334_(target.m_20184_().f_82479_ * 0.2, params.getFloat("launch", 1.0f), target.m_20184_().f_82481_ * 0.2);
        target.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, at, "minecraft:entity.ravager.attack", 1.2f, 0.6f);
    }
}
