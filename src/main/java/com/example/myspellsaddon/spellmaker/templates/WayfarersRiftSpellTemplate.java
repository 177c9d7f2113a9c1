/*
 * Opens a linked pair of rift anchors in two phases, each run by a method that reschedules itself
 * one tick later on DelayedTaskScheduler. recordTick keeps the cast position as the first anchor
 * and, once recordTicks have passed, takes the caster's position at that moment as the second; if
 * the two are too close, nothing opens. riftTick then runs for riftDurationTicks, teleporting
 * living entities that step inside one anchor to the other, with a per-entity cooldown map carried
 * from tick to tick. Both phases stop early if the caster dies.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/**
 * Movement: Wayfarer’s Rift — linked anchors; walk into one to be teleported to the other (optional enemy use).
 */
public class WayfarersRiftSpellTemplate implements SpellMakerTemplate {

    /**
     * Game-time ticks an entity must wait after a teleport before either anchor will move it
     * again.
     */
    private static final int REUSE_COOLDOWN_TICKS = 30;

    @Override
    public String id() {
        return "wayfarers_rift";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Wayfarer's Rift";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_eye", "Rift Visual"),
                ParamDef.particleParam("particle", "minecraft:portal", "Rift Particle"),
                ParamDef.intParam("recordTicks", 100, "Recording Time (ticks)"),
                ParamDef.floatParam("minLinkDistance", 4f, "Minimum Distance for the Rift to Open"),
                ParamDef.intParam("riftDurationTicks", 400, "Rift Duration (ticks)"),
                ParamDef.floatParam("anchorRadius", 1.2f, "Anchor Entry Radius"),
                ParamDef.boolParam("enemiesCanUse", true, "Enemies Can Use the Rift Too")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override handles the cast, the rift is skipped entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.respawn_anchor.charge", 1.0f, 1.4f);
        // recordTicks is floored at 1, and the first anchor is fixed where the caster stood at
        // cast time.
        recordTick(level, caster, values, caster.m_20182_(), 0, Math.max(1, values.getInt("recordTicks", 100)));
    }

    private void recordTick(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 anchorA, int elapsed, int recordTicks) {
        // Recording is dropped silently, with no anchors opened, if the caster is dead or has
        // moved to a different level.
        if (!caster.m_6084_() || caster.m_9236_() != level) return;
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        // The first call runs with elapsed 0 and each rescheduled call adds 1, so with the default
        // 100 this branch runs 100 ticks after the cast.
        if (elapsed >= recordTicks) {
            Vec3 anchorB = caster.m_20182_();
            // Example: anchors 3 blocks apart against the default minimum of 4 play the deplete
            // sound and end the spell.
            if (anchorA.m_82554_(anchorB) < values.getFloat("minLinkDistance", 4f)) {
                SpellMakerUtil.playSoundId(level, anchorB, "minecraft:block.respawn_anchor.deplete", 1.0f, 1.0f);
                return;
            }

            int duration = Math.max(1, values.getInt("riftDurationTicks", 400));
            // The visual props sit one block above each anchor and last 5 ticks longer than the
            // rift; riftTick discards them itself when it ends.
            SpellVisualProp propA = SpellVisualProp.spawn(level, anchorA.m_82520_(0, 1.0, 0), values,
                    "mainVisual", "minecraft:ender_eye", duration + 5);
            SpellVisualProp propB = SpellVisualProp.spawn(level, anchorB.m_82520_(0, 1.0, 0), values,
                    "mainVisual", "minecraft:ender_eye", duration + 5);
            SpellMakerUtil.playSoundId(level, anchorA, "minecraft:block.end_portal.spawn", 0.5f, 1.4f);
            SpellMakerUtil.playSoundId(level, anchorB, "minecraft:block.end_portal.spawn", 0.5f, 1.4f);
            // The cooldown map starts empty and is handed on to every later riftTick call.
            riftTick(level, caster, values, propA, propB, anchorA, anchorB, new HashMap<>(), 0, duration);
            return;
        }

        // Trail particles appear on even ticks only, marking the path walked while recording.
        if (particle != null && elapsed % 2 == 0) {
            SpellParticles.send(level, particle, caster.m_20185_(), caster.m_20186_() + 0.2, caster.m_20189_(),
                    3, 0.15, 0.05, 0.15, 0.0);
        }
        DelayedTaskScheduler.schedule(() -> recordTick(level, caster, values, anchorA, elapsed + 1, recordTicks), 1);
    }

    private void riftTick(ServerLevel level, LivingEntity caster, ParamValues values,
                          SpellVisualProp propA, SpellVisualProp propB,
                          Vec3 anchorA, Vec3 anchorB,
                          Map<UUID, Long> cooldowns, int tick, int durationTicks) {
        // Ending on caster death or timeout discards both props at once instead of waiting out
        // their own lifetimes.
        if (!caster.m_6084_() || tick >= durationTicks) {
            propA.m_146870_();
            propB.m_146870_();
            return;
        }
        float entryRadius = values.getFloat("anchorRadius", 1.2f);
        boolean enemiesCanUse = values.getBoolean("enemiesCanUse", true);
        // Cooldowns are stored as absolute game times, so they hold across ticks without any
        // counting down.
        long now = level.m_46467_();
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        // Pass 0 checks anchor A and sends to B, and pass 1 does the reverse, both within the same
        // tick.
        for (int i = 0; i < 2; i++) {
            Vec3 from = i == 0 ? anchorA : anchorB;
            Vec3 to = i == 0 ? anchorB : anchorA;
            // Rings appear every third tick: one at ground level with the full entry radius, and a
            // smaller one 1.8 blocks up.
            if (tick % 3 == 0) {
                SpellMakerUtil.spawnParticleRing(level, particle, from.m_82520_(0, 0.1, 0), entryRadius, 12);
                SpellMakerUtil.spawnParticleRing(level, particle, from.m_82520_(0, 1.8, 0), entryRadius * 0.6, 8);
            }
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, from.m_82520_(0, 0.5, 0), entryRadius, null)) {
                // The caster is never filtered out; other Enemy instances are skipped only when
                // enemiesCanUse is false.
                if (target != caster && !enemiesCanUse && target instanceof Enemy) continue;
                Long ready = cooldowns.get(target.m_20148_());
                // The cooldown prevents a bounce back: an entity moved from A to B in pass 0 is
                // found again at B in pass 1, but its ready time of now+30 is still ahead, so it
                // stays put.
                if (ready != null && ready > now) continue;
                cooldowns.put(target.m_20148_(), now + REUSE_COOLDOWN_TICKS);

                target.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                target.f_19789_ = 0;
                SpellMakerUtil.playSoundId(level, to, "minecraft:entity.enderman.teleport", 0.8f, 1.3f);
                if (particle != null) SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, values, particle);
            }
        }
        // Reschedules one tick later with the same props, anchors and cooldown map.
        DelayedTaskScheduler.schedule(() -> riftTick(level, caster, values, propA, propB,
                anchorA, anchorB, cooldowns, tick + 1, durationTicks), 1);
    }
}
