/*
 * Defines the "light_pillars" spell template: it lists its tunable parameters and, when cast,
 * raises a series of tilted light pillars around a ground point near an enemy. cast picks the
 * pillar bases and schedules one pillar call per base through DelayedTaskScheduler, spaced
 * intervalTicks apart. Each pillar call independently draws the beam, spawns a short-lived visual
 * prop, plays a sound and damages and lifts every entity along its column. Parameters are reread
 * from the shared ParamValues at each scheduled call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BeamFx;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LightPillarsSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "light_pillars"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Light Pillars"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glowstone_dust", "Base Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Pillar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 20F, "Range"),
                ParamDef.intParam("pillars", 8, "Pillars"),
                ParamDef.floatParam("radius", 5F, "Spread Radius"),
                ParamDef.floatParam("height", 7F, "Pillar Height"),
                ParamDef.floatParam("tilt", 0.15F, "Random Tilt"),
                ParamDef.intParam("intervalTicks", 3, "Ticks Between Pillars"),
                ParamDef.floatParam("hitRadius", 1.2F, "Hit Radius"),
                ParamDef.floatParam("damage", 6F, "Damage per Pillar"),
                ParamDef.floatParam("launch", 0.35F, "Upward Toss")));
        // The shared beam parameters are copied as-is, except beamTicks and beamWidth, whose
        // defaults are replaced (14 and 0.12) while their labels from BeamFx are kept.
        for (ParamDef p : BeamFx.params("Light Pillar", "#FFD890")) {
            switch (p.key()) {
                case "beamTicks" -> out.add(ParamDef.intParam("beamTicks", 14, p.label()));
                case "beamWidth" -> out.add(ParamDef.floatParam("beamWidth", 0.12F, p.label()));
                default -> out.add(p);
            }
        }
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override handles the cast, nothing below runs: no sound, no
        // pillars.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 20F));
        // Pillar count is clamped to 1..40, so 0 becomes 1 and 100 becomes 40.
        int n = Math.max(1, Math.min(40, v.getInt("pillars", 8)));
        double radius = Math.max(0, v.getFloat("radius", 5F));
        // A negative radius becomes 0, which puts every pillar on the center point; an interval of
        // 0 schedules all pillars for the same delay.
        int interval = Math.max(0, v.getInt("intervalTicks", 3));
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.activate", 1.2F, 1.6F);
        for (int i = 0; i < n; i++) {
            Vec3 base;
            // The first pillar always stands exactly on the center point and skips the ground snap
            // applied to the others.
            if (i == 0) {
                base = center;
            } else {
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                // The distance factor is a square root, so a draw of 0.25 gives 0.5 × radius,
                // which is 2.5 blocks at the default radius of 5.
                double d = radius * Math.sqrt(level.f_46441_.m_188500_());
                base = SpellMakerUtil.groundSnap(level, caster, center.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d));
            }
            // The loop variable is reassigned in each branch, so it is copied into an effectively
            // final local that the lambda can capture.
            Vec3 fBase = base;
            // Pillar i fires after i × interval ticks, so the defaults of 8 pillars every 3 ticks
            // fire at 0, 3, …, 21.
            DelayedTaskScheduler.schedule(() -> pillar(level, caster, v, fBase), i * interval);
        }
    }

    private void pillar(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 base) {
        // Height is at least 1 and tilt at least 0; a tilt of 0 makes both horizontal components
        // 0, so every pillar stands straight up.
        double height = Math.max(1, v.getFloat("height", 7F));
        double tilt = Math.max(0, v.getFloat("tilt", 0.15F));
        // Each horizontal component is (draw − 0.5) × 2 × tilt, so a draw of 0.75 with tilt 0.15
        // gives 0.075 against a vertical component of 1.
        Vec3 dir = new Vec3((level.f_46441_.m_188500_() - 0.5) * 2 * tilt, 1.0,
                (level.f_46441_.m_188500_() - 0.5) * 2 * tilt).m_82541_();
        Vec3 apex = base.m_82549_(dir.m_82490_(height));

        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:end_rod", ParticleTypes.f_123810_);
        // The plain particle line is only a fallback for when BeamFx.pathWith returns false; it
        // uses height × 3 points, which is 21 at the default height of 7.
        if (!BeamFx.pathWith(v, level, List.of(base, apex), 0)) {
            SpellMakerUtil.spawnParticleLine(level, particle, base, apex, (int) (height * 3));
        }
        // The prop sits 0.2 above the base and is aimed along the same tilt as the beam; its
        // m_146870_ call is scheduled 14 ticks later.
        SpellVisualProp pillar = SpellVisualProp.spawn(level, base.m_82520_(0, 0.2, 0), v, "mainVisual", "minecraft:glowstone_dust", 16);
        pillar.place(base.m_82520_(0, 0.2, 0), dir);
        DelayedTaskScheduler.schedule(pillar::m_146870_, 14);
        SpellParticles.send(level, particle, base.f_82479_, base.f_82480_ + 0.1, base.f_82481_, 6, 0.3, 0.05, 0.3, 0.05);
        SpellMakerUtil.playSoundId(level, base, "minecraft:block.amethyst_block.resonate", 1.0F, 1.4F + level.f_46441_.m_188501_() * 0.4F);

        String school = v.getString("school", "irons_spellbooks:holy");
        // Hit radius is at least 0.3; each pillar hits independently, so an entity standing in two
        // overlapping pillars is damaged twice.
        for (LivingEntity e : SpellFx.line(level, caster, base, apex, Math.max(0.3F, v.getFloat("hitRadius", 1.2F)))) {
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("damage", 6F), school, v);
            // Only the middle velocity component changes, to the larger of its current value and
            // launch: a value of −0.5 becomes 0.35, while 0.6 stays 0.6.
            e.m_20334_(e.m_20184_().f_82479_, Math.max(e.m_20184_().f_82480_, v.getFloat("launch", 0.35F)), e.m_20184_().f_82481_);
            e.f_19864_ = true;
        }
    }
}
