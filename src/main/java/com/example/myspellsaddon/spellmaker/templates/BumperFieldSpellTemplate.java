/*
 * Implements a ground-effect spell that places a ring of bumper visuals around a target point,
 * then bounces and damages enemies that come near any bumper for a set duration. `cast` picks the
 * center point and clamps the count, radius and duration. It ground-snaps each ring spot, spawns
 * one visual per spot and starts `tick` at 0. `tick` reschedules itself every tick, bobs the
 * visuals and checks enemies around each spot. The `lastBounce` map is shared across all ticks and
 * enforces a per-bumper cooldown for each enemy. The visuals are discarded once the run ends.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BumperFieldSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bumper_field"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Bumper Field"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_block", "Bumper Visual"),
                ParamDef.particleParam("particle", "minecraft:firework", "Bounce Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.intParam("bumpers", 6, "Bumpers"),
                ParamDef.floatParam("fieldRadius", 4f, "Field Radius"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("bounce", 1.3f, "Bounce Strength"),
                ParamDef.floatParam("damage", 3f, "Damage per Bounce")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:firework"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 24));
        // Clamped to 2..12 bumpers, with the radius at least 1.5 and the duration at least 20
        // ticks.
        int bumperCount = Math.max(2, Math.min(12, v.getInt("bumpers", 6)));
        double fieldRadius = Math.max(1.5, v.getFloat("fieldRadius", 4));
        int durationTicks = Math.max(20, v.getInt("durationTicks", 160));

        // Place the bumpers in a ring around the center
        List<Vec3> spots = new ArrayList<>();
        List<SpellVisualProp> visuals = new ArrayList<>();
        for (int i = 0; i < bumperCount; i++) {
            // Evenly spaced angles, so six bumpers sit 60 degrees apart.
            double angle = (Math.PI * 2) * i / bumperCount;
            Vec3 spot = center.m_82520_(Math.cos(angle) * fieldRadius, 0, Math.sin(angle) * fieldRadius);
            spot = SpellMakerUtil.groundSnap(level, caster, spot);
            spots.add(spot);
            // The lifetime of `durationTicks` + 5 covers every tick pass, which runs from 0
            // through `durationTicks`.
            visuals.add(SpellVisualProp.spawn(level, spot.m_82520_(0, 0.5, 0), v, "mainVisual", "minecraft:slime_block", durationTicks + 5));
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.slime_block.place", 1.5f, 0.8f);

        // Records the tick of each entity's last bounce on each bumper, keyed by UUID and bumper
        // index.
        Map<String, Integer> lastBounce = new HashMap<>();
        tick(level, caster, v, spots, visuals, lastBounce, 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3> spots,
                      List<SpellVisualProp> visuals, Map<String, Integer> lastBounce, int tick, int durationTicks) {
        // The strict comparison lets the tick equal to `durationTicks` still run, giving
        // `durationTicks` + 1 passes before cleanup.
        if (tick > durationTicks) {
            visuals.forEach(SpellVisualProp::m_146870_);
            return;
        }
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:firework", ParticleTypes.f_123815_);

        for (int i = 0; i < spots.size(); i++) {
            Vec3 spot = spots.get(i);
            // Gentle hover bob
            visuals.get(i).place(spot.m_82520_(0, 0.5 + Math.sin(tick * 0.2 + i) * 0.05, 0), null);
            for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, spot.m_82520_(0, 0.5, 0), 1.4)) {
                // Keying by bumper index gives each bumper its own cooldown, so two bumpers can
                // bounce the same enemy on the same tick.
                String key = t.m_20148_() + "#" + i;
                // The -100 default lets the first contact through. An enemy bounced at tick 5 is
                // skipped through tick 14 (5 > 4) and can bounce again at tick 15 (5 > 5 is
                // false).
                if (lastBounce.getOrDefault(key, -100) > tick - 10) continue; // too soon to re-bounce
                lastBounce.put(key, tick);
                // Bounce away from the bumper
                Vec3 away = t.m_20182_().m_82546_(spot);
                // Pushes horizontally from the bumper toward the target; when the horizontal
                // offset is under the threshold, as directly above the spot, the direction falls
                // back to +x.
                Vec3 dir = away.m_165925_() > 1e-4 ? new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_() : new Vec3(1, 0, 0);
                double bounce = v.getFloat("bounce", 1.3f);
                // Horizontal speed equals the bounce strength, with a fixed 0.35 upward.
                t.m_20334_(dir.f_82479_ * bounce, 0.35, dir.f_82481_ * bounce);
                t.f_19864_ = true;
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("damage", 3), school, v);
                SpellMakerUtil.sendParticleBurst(level, spot.f_82479_, spot.f_82480_ + 0.8, spot.f_82481_, v, particle);
                SpellMakerUtil.playSoundId(level, spot, "minecraft:block.note_block.bell", 1.2f,
                        1.2f + level.f_46441_.m_188501_() * 0.6f);
            }
        }

        // Runs the next pass one tick later with the same spots, visuals and cooldown map.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, spots, visuals, lastBounce, tick + 1, durationTicks), 1);
    }
}
