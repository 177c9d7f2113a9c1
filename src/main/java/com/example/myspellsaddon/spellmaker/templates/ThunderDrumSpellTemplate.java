/*
 * Rolls a prop forward along the ground from just ahead of the caster, one fixed step per server
 * tick, with roll scheduling itself again each tick. Every step crushes enemies under the prop,
 * using a shared set of entity ids that every step reuses. Each step also adds its length to a
 * running distance. When that distance reaches the boom spacing, a wider radius is damaged and
 * pushed outward, the distance and the set reset, and particles and sounds play. The chain ends
 * when the prop is gone or the tick budget computed in cast runs out.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thunder Drum: a drum prop rolls along the ground for a distance, dealing crush damage to anyone in
 * its path, and periodically booms — a radius blast that damages and pushes enemies outward.
 */
public class ThunderDrumSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "thunder_drum"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Thunder Drum"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable, and the shared param
        // groups are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:note_block", "Drum Visual"),
                ParamDef.particleParam("particle", "minecraft:note", "Boom Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("rollDistance", 24f, "Roll Distance"),
                ParamDef.floatParam("speed", 0.35f, "Roll Speed (blocks/tick)"),
                ParamDef.floatParam("blocksPerBoom", 3f, "Blocks per Boom"),
                ParamDef.floatParam("boomRadius", 3.5f, "Boom Radius"),
                ParamDef.floatParam("boomDamage", 6f, "Boom Damage"),
                ParamDef.floatParam("crushDamage", 4f, "Crush Damage"),
                ParamDef.floatParam("push", 0.8f, "Boom Push")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:note"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 start = SpellMakerUtil.groundSnap(level, caster,
                caster.m_20182_().m_82549_(forward.m_82490_(1.5))); // rolls on the ground
        // Speed and distance are floored so the step count below is finite and at least one. With
        // the defaults, 24 / 0.35 = 68.57, rounded up to 69.
        double speed = Math.max(0.1, values.getFloat("speed", 0.35f));
        double distance = Math.max(2.0, values.getFloat("rollDistance", 24f));
        int ticks = (int) Math.ceil(distance / speed);
        // The prop's lifetime argument is the step count plus ten ticks, so 79 with the defaults.
        SpellVisualProp drum = SpellVisualProp.spawn(level, start, values, "mainVisual",
                "minecraft:note_block", ticks + 10);
        SpellMakerUtil.playSoundId(level, start, "minecraft:block.note_block.basedrum", 2f, 0.5f);
        // The first step starts at tick 0 with no carried distance and an empty set, and that same
        // set object travels through every later step.
        roll(level, caster, values, drum, start, forward, speed, 0.0, 0, ticks, new HashSet<>());
    }

    /** Roll one tick from the previous position; {@code sinceBoom} accumulates distance; booms every {@code blocksPerBoom}. */
    private void roll(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp drum,
                      Vec3 from, Vec3 forward, double speed, double sinceBoom, int tick, int totalTicks,
                      Set<UUID> crushHit) {
        // Steps run for ticks 0 through totalTicks, 70 steps with the defaults. Either exit path
        // discards the prop.
        if (!drum.m_6084_() || tick > totalTicks) {
            drum.m_146870_();
            return;
        }
        // Each step advances from the previous snapped position rather than from start, so the
        // path follows changes in ground height.
        Vec3 pos = SpellMakerUtil.groundSnap(level, caster, from.m_82549_(forward.m_82490_(speed)));
        // visually "roll": spin the drum over the snapped ground pos
        double phase = tick * speed / 0.5;
        // The phase grows by speed / 0.5 radians per tick, 0.7 with the default speed. The
        // orientation is forward times cos plus vertical sin, so it turns in the upright plane
        // along the heading.
        drum.place(pos.m_82520_(0, 0.5, 0), forward.m_82490_(Math.cos(phase)).m_82520_(0, Math.sin(phase), 0));

        String damageType = values.getString("school", "irons_spellbooks:lightning");
        // crush anything rolled over (one hit per entity per boom window)
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, pos.m_82520_(0, 0.5, 0), 1.2)) {
            // Set.add returns false for an id already present. An enemy touched on several
            // consecutive steps therefore takes crush damage once until the next boom empties the
            // set.
            if (crushHit.add(target.m_20148_())) {
                // The hurt cooldown is cleared so the crush lands even right after another hit.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("crushDamage", 4f), damageType, values);
            }
        }
        // Worked example with the defaults: 0.35 per step reaches 3.15 on the ninth step, so a
        // boom fires every nine steps. The 0.15 overshoot is discarded by the reset rather than
        // carried over.
        sinceBoom += speed;
        if (sinceBoom >= Math.max(0.5, values.getFloat("blocksPerBoom", 3f))) {
            sinceBoom = 0;
            crushHit.clear();
            float boomRadius = Math.max(1f, values.getFloat("boomRadius", 3.5f));
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, pos, boomRadius)) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("boomDamage", 6f), damageType, values);
                Vec3 away = target.m_20182_().m_82546_(pos);
                // When the horizontal offset is near zero there is no direction to normalize, so
                // the kick is zero. The 0.3 upward velocity below is still applied.
                Vec3 kick = away.m_165925_() > 1e-4
                        ? new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_().m_82490_(values.getFloat("push", 0.8f))
                        : Vec3.f_82478_;
                target.m_5997_(kick.f_82479_, 0.3, kick.f_82481_);
                target.f_19864_ = true;
            }
            ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:note",
                    ParticleTypes.f_123758_);
            SpellMakerUtil.spawnParticleRing(level, particle, pos.m_82520_(0, 0.3, 0), boomRadius, 20);
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, values, particle);
            SpellMakerUtil.playSoundId(level, pos, "minecraft:block.note_block.basedrum", 2.5f, 0.5f);
            SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.lightning_bolt.thunder", 0.6f, 1.6f);
        }
        // The lambda needs an effectively final copy because sinceBoom is reassigned above.
        final double carriedBoom = sinceBoom;
        DelayedTaskScheduler.schedule(() -> roll(level, caster, values, drum, pos, forward, speed,
                carriedBoom, tick + 1, totalTicks, crushHit), 1);
    }
}
