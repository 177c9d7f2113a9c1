/*
 * Scatters trap markers around a ground point near the enemy, then polls each trap every tick
 * until it springs or the spell expires. cast places the markers in a spiral and keeps positions
 * and SpellVisualProp markers in two parallel lists, which tick walks by index. A null entry in
 * visuals marks a trap that is already spent. When an enemy comes within triggerRadius, the marker
 * is removed, its slot is nulled, and between 1 and 8 entities spawn at the trap along with a
 * particle burst and a sound. At expiry, or when caster.m_6084_() is false, all remaining markers
 * are removed, and the chain stops once no slot holds a marker.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Proximity Traps — a scatter of trap markers that spring and spawn a mob when an
 * enemy steps close. Each trap has its own trigger check.
 */
public class ProximityTrapsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "proximity_traps"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Proximity Traps"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied before the spawn, particle-slot and spell-only
        // parameter groups are appended.
        List<ParamDef> defs = new java.util.ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:evoker_fangs", "Trap Entity"),
                ParamDef.itemParam("mainVisual", "minecraft:stone_pressure_plate", "Trap Marker"),
                ParamDef.particleParam("particle", "minecraft:crit", "Trigger Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Range"),
                ParamDef.intParam("traps", 6, "Traps"),
                ParamDef.floatParam("spread", 5.0f, "Spread Radius"),
                ParamDef.floatParam("triggerRadius", 1.3f, "Trigger Radius"),
                ParamDef.intParam("spawnCount", 1, "Entities per Trigger"),
                ParamDef.intParam("durationTicks", 600, "Duration (ticks)")));
        defs.addAll(EntitySpellUtil.spawnParams());
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 20.0f));
        // Clamped to 1..30: 0 becomes 1 and 50 becomes 30.
        int trapCount = Math.max(1, Math.min(30, params.getInt("traps", 6)));
        // A negative spread becomes 0, which puts every trap on the center before ground snapping.
        double spread = Math.max(0, params.getFloat("spread", 5.0f));
        // At least 20 ticks, whatever durationTicks is set to.
        int duration = Math.max(20, params.getInt("durationTicks", 600));

        List<Vec3> positions = new java.util.ArrayList<>();
        List<com.example.myspellsaddon.entity.SpellVisualProp> visuals =
                new java.util.ArrayList<>();
        for (int i = 0; i < trapCount; i++) {
            // Each trap turns a fixed 2.39996 radians past the one before it, so successive traps
            // land at spread-out angles rather than in a line.
            double angle = i * 2.39996d;
            // The square root of (i + 0.5) / trapCount pushes traps outward as i grows. With 6
            // traps and spread 5, trap 0 lands at about 1.44 and trap 5 at about 4.79.
            double dist = spread * Math.sqrt((i + 0.5) / trapCount);
            Vec3 pos = SpellMakerUtil.groundSnap(level, caster, center.m_82520_(
                    Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist));
            com.example.myspellsaddon.entity.SpellVisualProp visual =
                    com.example.myspellsaddon.entity.SpellVisualProp.spawn(level, pos, params,
                        "mainVisual", "minecraft:stone_pressure_plate", duration + 10);
            visual.place(pos.m_82520_(0.0, 0.05, 0.0), new Vec3(0, 1, 0));
            positions.add(pos);
            visuals.add(visual);
        }
        // A single sound plays at the center for the whole scatter, not one per trap.
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.stone_pressure_plate.click_on", 1.2f, 0.7f);
        // tick is called directly rather than scheduled, so the first trigger check runs in the
        // same tick as the cast.
        tick(level, caster, params, positions, visuals, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      List<Vec3> positions, List<com.example.myspellsaddon.entity.SpellVisualProp> visuals,
                      int elapsed, int duration) {
        // Only set while some slot still holds a marker; if it stays false, nothing is
        // rescheduled.
        boolean anyActive = false;
        for (int i = 0; i < positions.size(); i++) {
            com.example.myspellsaddon.entity.SpellVisualProp visual = visuals.get(i);
            // Skips spent traps, whose visuals entry was nulled when they fired or expired.
            if (visual == null) continue;
            // On expiry or caster death, every remaining marker is removed in this one pass.
            // anyActive then stays false, so the chain ends after this call.
            if (elapsed >= duration || !caster.m_6084_()) {
                visual.m_146870_();
                visuals.set(i, null);
                continue;
            }
            anyActive = true;
            Vec3 pos = positions.get(i);
            boolean triggerEntityPresent =
                    !DrawnSpellUtil.enemiesNear(level, caster, pos.m_82520_(0.0, 0.5, 0.0),
                            params.getFloat("triggerRadius", 1.3f)).isEmpty();
            // A trap fires only once: its slot is nulled, so later ticks skip it and it never
            // re-arms.
            if (triggerEntityPresent) {
                visual.m_146870_();
                visuals.set(i, null);
                // Clamped to 1..8, and read at each trigger.
                int spawnCount = Math.max(1, Math.min(8, params.getInt("spawnCount", 1)));
                for (int n = 0; n < spawnCount; n++) {
                    // With one spawn the jitter factor is 0, so the entity appears exactly at the
                    // trap. With more, each x and z gets (m_188500_() - 0.5) * 1.5 added.
                    Vec3 offset = pos.m_82520_(
                            (level.f_46441_.m_188500_() - 0.5) * (spawnCount > 1 ? 1.5 : 0),
                            0.0,
                            (level.f_46441_.m_188500_() - 0.5) * (spawnCount > 1 ? 1.5 : 0));
                    EntitySpellUtil.spawn(level, caster, params, "minecraft:evoker_fangs",
                            offset, Vec3.f_82478_, params.getString("school", "irons_spellbooks:evocation"));
                }
                SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, params,
                        com.example.myspellsaddon.spellmaker.SpellFx.particle(params,
                            "particle", "minecraft:crit", ParticleTypes.f_123797_));
                SpellMakerUtil.playSoundId(level, pos, "minecraft:block.stone_pressure_plate.click_off", 1.5f, 1.2f);
            }
        }
        // The return comes after the loop, so triggers and removals already done this tick still
        // take effect.
        if (!anyActive) return;
        int next = elapsed + 1;
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, positions, visuals, next, duration), 1);
    }
}
