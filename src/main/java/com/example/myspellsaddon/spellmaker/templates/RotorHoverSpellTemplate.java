/*
 * Keeps the caster hovering while a ring of blade props circles them and cuts nearby enemies. cast
 * spawns one to eight SpellVisualProp blades, then starts a tick chain that reschedules itself
 * each tick until DrawnSpellUtil.finished reports the end. Every tick of one cast shares the same
 * blade list and the same map of last-hit ticks. Each tick sets the caster's lift effect by
 * height, places each blade on a circle and damages enemies within a block of it, subject to a
 * per-enemy rehit delay. At the end the blades are removed and a 60-tick effect is applied.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Mobility: linger airborne, swinging live blades that carve any enemy that wanders into range. */
public class RotorHoverSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rotor_hover";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Rotor Hover";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_sword", "Blade Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks, crouch to land early)"),
                ParamDef.floatParam("hoverHeight", 3.0f, "Hover Height"),
                ParamDef.intParam("blades", 4, "Blades"),
                ParamDef.floatParam("bladeRadius", 1.8f, "Blade Radius"),
                ParamDef.floatParam("damage", 3.0f, "Blade Damage"),
                ParamDef.intParam("rehitTicks", 8, "Ticks Before the Same Enemy Is Hit Again")
        ));
        // The DoT, single particle slot and spell-only groups are appended in this order after the
        // template's own parameters.
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        int duration = Math.max(1, values.getInt("durationTicks", 160));
        List<SpellVisualProp> blades = new ArrayList<>();
        // The blade count is clamped to 1 through 8, so a setting of 12 spawns 8 and 0 spawns 1.
        int count = Math.max(1, Math.min(8, values.getInt("blades", 4)));
        for (int i = 0; i < count; i++) {
            // Each prop's lifetime is duration + 5; the finishing tick also removes them
            // explicitly.
            blades.add(SpellVisualProp.spawn(level, caster.m_20182_(), values, "mainVisual", "minecraft:iron_sword", duration + 5));
        }

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.elytra.flying", 0.8f, 1.6f);
        // A fresh map per cast keeps rehit timing separate between casts.
        tick(level, caster, values, blades, new HashMap<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<SpellVisualProp> blades,
                      Map<UUID, Integer> lastHit, int elapsed, int duration) {
        // When finished, the blades are discarded before the effect is applied and f_19789_ is
        // reset, and the chain stops here.
        if (DrawnSpellUtil.finished(caster, elapsed, duration)) {
            blades.forEach(Entity::m_146870_);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false));
            caster.f_19789_ = 0f;
            return;
        }

        // Height is measured from the y of the point that groundSnap returns, starting half a
        // block above the caster's position.
        double ground = SpellMakerUtil.groundSnap(level, caster, caster.m_20182_().m_82520_(0, 0.5, 0)).f_82480_;
        // Below hoverHeight the caster gets a 3-tick effect at amplifier 1; at or above it, that
        // effect is removed and a different 5-tick effect is applied instead. Both are renewed
        // every tick, so they lapse soon after the chain stops.
        if (caster.m_20186_() - ground < values.getFloat("hoverHeight", 3.0f)) {
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 3, 1, false, false));
        } else {
            caster.m_21195_(MobEffects.f_19620_);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 5, 0, false, false));
        }
        // Reset every tick while hovering, not only at the end.
        caster.f_19789_ = 0f;

        double radius = values.getFloat("bladeRadius", 1.8f);
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        int rehitTicks = Math.max(1, values.getInt("rehitTicks", 8));
        for (int i = 0; i < blades.size(); i++) {
            // The angle advances 0.6 radians per tick, about 10.5 ticks per full turn. Blades are
            // spaced evenly, so four blades sit 90 degrees apart.
            double angle = elapsed * 0.6 + i * (Math.PI * 2 / blades.size());
            Vec3 bladePos = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // The facing passed is the circle's tangent at the blade's position.
            blades.get(i).place(bladePos, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, bladePos, 1.0)) {
                Integer lastTick = lastHit.get(victim.m_20148_());
                // Example with rehitTicks 8: a victim hit at elapsed 10 is skipped until elapsed
                // 18. Recording the tick right away also stops a second blade from hitting the
                // same victim in the same tick.
                if (lastTick != null && elapsed - lastTick < rehitTicks) continue;
                lastHit.put(victim.m_20148_(), elapsed);
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, values.getFloat("damage", 3.0f),
                        values.getString("school", "irons_spellbooks:evocation"), values);
                SpellParticles.send(level, ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20186_() + 1,
                        victim.m_20189_(), 5, 0.2, 0.2, 0.2, 0.2);
            }
        }

        // The sweep sound plays every sixth tick, not every tick.
        if (elapsed % 6 == 0) {
            SpellMakerUtil.playSoundId(level, center, "minecraft:entity.player.attack.sweep", 0.3f, 1.8f);
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, blades, lastHit, elapsed + 1, duration), 1);
    }
}
