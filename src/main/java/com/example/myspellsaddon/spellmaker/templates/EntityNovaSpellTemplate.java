/*
 * Launches several rings of entities radially from the caster, one ring per scheduled task. cast
 * clamps the ring count and interval and schedules the ring calls. Each ring call rereads the
 * caster's position, so later rings follow a moving caster. It spreads count entities evenly
 * around a circle that is rotated a little further for each ring, then emits a particle burst and
 * a sound.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Burst outward in concentric rings from the caster. Each ring launches its own set of entities
 * spreading around the caster; later rings follow earlier ones at an offset angle for coverage.
 */
public class EntityNovaSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "entity_nova";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    @Override
    public String displayName() {
        return "Entity Nova";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:small_fireball", "Nova Entity"),
                ParamDef.particleParam("particle", "minecraft:flame", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("count", 12, "Entities per Ring"),
                ParamDef.intParam("rings", 3, "Rings"),
                ParamDef.intParam("ringInterval", 6, "Ticks Between Rings"),
                ParamDef.floatParam("speed", 1.0f, "Launch Speed"),
                ParamDef.floatParam("lift", 0.05f, "Upward Tilt")));
        p.addAll(EntitySpellUtil.spawnParams());
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        int rings = Math.max(1, Math.min(10, values.getInt("rings", 3)));
        // Ring r is scheduled at r * interval with the interval at least 1, so ring 0 fires at
        // once and consecutive rings are always at least a tick apart.
        int interval = Math.max(1, values.getInt("ringInterval", 6));
        for (int r = 0; r < rings; r++) {
            final int ring = r;
            DelayedTaskScheduler.schedule(() -> ring(level, caster, values, ring), r * interval);
        }
    }

    private void ring(ServerLevel level, LivingEntity caster, ParamValues values, int ringIndex) {
        // A ring whose turn comes after caster.m_6084_() turns false is skipped, along with its
        // burst and sound.
        if (!caster.m_6084_()) return;
        int count = Math.max(1, Math.min(48, values.getInt("count", 12)));
        double speed = Math.max(0.05f, values.getFloat("speed", 1.0f));
        double lift = values.getFloat("lift", 0.05f);
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // Each ring rotates by half the gap between neighbours: with 12 entities the gap is 30
        // degrees, so ring 1 shifts by 15 and ring 2 by 30, which lines ring 2 up with ring 0.
        double ringOffset = ringIndex * Math.PI / count;
        String school = values.getString("school", "irons_spellbooks:fire");

        for (int i = 0; i < count; i++) {
            double angle = ringOffset + (Math.PI * 2 * i / count);
            // lift becomes the vertical part before normalising, so it tilts every direction by
            // the same angle; it is not clamped, so a negative value tilts the ring downward.
            Vec3 dir = new Vec3(Math.cos(angle), lift, Math.sin(angle)).m_82541_();
            // Entities start outside the caster, half of caster.m_20205_() plus one block along
            // their direction, and move at speed along that direction.
            EntitySpellUtil.spawn(level, caster, values, "minecraft:small_fireball",
                    center.m_82549_(dir.m_82490_(caster.m_20205_() * 0.5 + 1.0)), dir.m_82490_(speed), school);
        }

        SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_, center.f_82481_, values,
                SpellFx.particle(values, "particle", "minecraft:flame", ParticleTypes.f_123744_));
        // The pitch rises by 0.1 per ring, starting from 0.8 for the first ring.
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.blaze.shoot", 1.2f, 0.8f + ringIndex * 0.1f);
    }
}
