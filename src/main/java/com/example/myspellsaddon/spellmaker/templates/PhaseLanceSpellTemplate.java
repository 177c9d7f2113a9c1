/*
 * Fires a delayed beam. The cast fixes a line from the caster's cast origin along the look
 * direction, cut short at the first solid block, then draws a telegraph along it once per tick
 * before damaging everything on the line. telegraph reschedules itself through
 * DelayedTaskScheduler one tick at a time until tick reaches total, then calls fire. Because the
 * line is chosen at cast time, targets that step out of it during the wind-up are missed.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class PhaseLanceSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "phase_lance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Phase Lance";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("markerParticle", "minecraft:soul_fire_flame", "Telegraph Particle"),
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 30.0f, "Beam Range"),
                ParamDef.intParam("windupTicks", 18, "Telegraph Wind-Up Before Firing"),
                ParamDef.floatParam("beamThickness", 0.8f, "Beam Collision Thickness"),
                ParamDef.floatParam("damage", 26.0f, "Beam Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If a bound-spell override handles the cast, no telegraph starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        float range = values.getFloat("range", 30.0f);
        // The look vector is normalised before scaling, so end lies exactly range blocks from eye.
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(range));

        // The block clip uses collider shapes and ignores fluids, so walls stop the beam; on a
        // miss the full-range end is kept.
        net.minecraft.world.phys.BlockHitResult blockHit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 fireEnd = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : end;
        // The wind-up is at least one tick; with total ticks the line is drawn total + 1 times,
        // and the last draw comes on the firing tick.
        telegraph(level, caster, values, eye, fireEnd, 0, Math.max(1, values.getInt("windupTicks", 18)));
    }

    /**
     * One wind-up step: tick counts up from 0, and the call where tick reaches total fires instead
     * of rescheduling.
     */
    private void telegraph(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 end, int tick, int total) {
        // A failed caster check ends the chain, so the beam never fires.
        if (!caster.m_6084_()) {
            return;
        }
        ResourceLocation markerId = values.getResourceLocation("markerParticle", "minecraft:soul_fire_flame");
        ParticleOptions marker = SpellMakerUtil.resolveParticle(markerId);
        if (marker != null) {
            // Density grows with progress, from 6 points at tick 0 to 16 at tick == total; with 18
            // ticks, tick 9 gives 6 + 5 = 11.
            SpellMakerUtil.spawnParticleLine(level, marker, start, end, 6 + ((int) (10.0d * tick / total)));
        }
        if (tick >= total) {
            fire(level, caster, values, start, end);
        } else {
            DelayedTaskScheduler.schedule(() -> {
                telegraph(level, caster, values, start, end, tick + 1, total);
            }, 1);
        }
    }

    /**
     * Draws the beam, then damages each entity gathered along the fixed line.
     */
    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 end) {
        float thickness = values.getFloat("beamThickness", 0.8f);
        float damage = values.getFloat("damage", 26.0f);
        String school = values.getString("school", "irons_spellbooks:holy");
        ResourceLocation beamId = values.getResourceLocation("beamParticle", "minecraft:end_rod");
        ParticleOptions beam = SpellMakerUtil.resolveParticle(beamId);
        if (beam != null) {
            // The beam uses about three particles per block, with at least 10; a 30-block beam
            // gives 90.
            SpellMakerUtil.spawnParticleLine(level, beam, start, end, Math.max(10, (int) (start.m_82554_(end) * 3.0d)));
        }
        // Collecting the targets into a HashSet means an entity listed more than once is damaged
        // only once.
        HashSet<LivingEntity> struck = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness));
        for (LivingEntity target : struck) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
