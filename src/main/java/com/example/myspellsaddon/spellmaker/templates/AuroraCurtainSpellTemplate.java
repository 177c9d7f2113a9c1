/*
 * Sweeps a wall of vertical particle strands forward from the caster for a set number of ticks,
 * damaging whatever the strands touch and giving it two effects. cast clamps the sweep length and
 * starts sweep at step 0. Each call rebuilds the curtain from the caster's current position and
 * facing, then reschedules itself one tick later. The curtain's distance grows with the step, so
 * it drifts outward while still turning with the caster. No hit memory is kept, so an entity that
 * stays in a strand is hit on every tick it is touched.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Aurora Curtain — a sweeping "beam curtain" that pushes forward ahead of the
 * caster: a wide wall of vertical light-beam strands that advances a little
 * each tick. Anything the strands catch as they pass takes a light hit and is
 * marked (slowness + glowing).
 *
 * <p>Self-scheduled ticker.</p>
 */
public class AuroraCurtainSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "aurora_curtain"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Aurora Curtain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Curtain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("curtainWidth", 10f, "Curtain Width"),
                ParamDef.floatParam("curtainHeight", 5f, "Curtain Height"),
                ParamDef.floatParam("startDistance", 2f, "Distance Ahead the Curtain Starts"),
                ParamDef.floatParam("sweepSpeed", 0.6f, "Forward Drift Per Tick (blocks)"),
                ParamDef.intParam("sweepTicks", 40, "How Long the Curtain Sweeps"),
                ParamDef.intParam("strands", 9, "Vertical Beam Strands Across the Width"),
                ParamDef.floatParam("contactThickness", 0.6f, "Contact Radius Around a Strand"),
                ParamDef.floatParam("damage", 1.5f, "Light Damage on Contact"),
                ParamDef.intParam("slowTicks", 40, "Slowness Duration Applied on Contact"),
                ParamDef.intParam("markTicks", 100, "Glowing (mark) Duration Applied on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity owner, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, owner, v)) return;
        // At least one sweep tick runs even if sweepTicks is 0 or negative.
        sweep(level, owner, v, 0, Math.max(1, v.getInt("sweepTicks", 40)));
    }

    private void sweep(ServerLevel level, LivingEntity owner, ParamValues v, int step, int sweepTicks) {
        // Ends the chain once the owner is no longer alive or every sweep tick has run.
        if (!owner.m_6084_() || step >= sweepTicks) return;

        float width = v.getFloat("curtainWidth", 10f);
        float height = v.getFloat("curtainHeight", 5f);
        float startDist = v.getFloat("startDistance", 2f);
        float drift = v.getFloat("sweepSpeed", 0.6f);
        // At least two strands, so the divisor strands - 1 below is never zero.
        int strands = Math.max(2, v.getInt("strands", 9));
        float thickness = v.getFloat("contactThickness", 0.6f);
        float damage = v.getFloat("damage", 1.5f);
        // Both effect durations are held to at least one tick.
        int slowTicks = Math.max(1, v.getInt("slowTicks", 40));
        int markTicks = Math.max(1, v.getInt("markTicks", 100));
        String school = v.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:end_rod"));

        Vec3 look = owner.m_20154_();
        // The look vector is flattened onto the ground plane so the curtain stays upright when the
        // caster looks up or down.
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking almost straight up or down leaves almost no horizontal part, so the direction
        // falls back to +z before normalizing.
        if (forward.m_82556_() < 1.0e-4) forward = new Vec3(0, 0, 1);
        forward = forward.m_82541_();
        // Turning (x, z) into (-z, x) gives the flat perpendicular; forward (0, 0, 1) gives right
        // (-1, 0, 0).
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_); // perpendicular across the width

        // With start 2 and drift 0.6, step 10 puts the curtain 8 blocks ahead of the caster.
        double dist = startDist + drift * step;
        Vec3 curtainCenter = owner.m_20182_().m_82549_(forward.m_82490_(dist));

        // Build each vertical strand and catch anything crossing it
        for (int i = 0; i < strands; i++) {
            // Strand offsets run evenly from -width/2 to +width/2: width 10 with 9 strands gives
            // -5, -3.75, and so on up to 5.
            double across = strands == 1 ? 0 : (width * i / (strands - 1)) - width / 2.0f;
            Vec3 base = curtainCenter.m_82549_(right.m_82490_(across));
            Vec3 top = base.m_82520_(0, height, 0);

            if (particle != null) {
                // Three particles per block of height, with a minimum of 6; a height of 5 gives
                // 15.
                SpellMakerUtil.spawnParticleLine(level, particle, base, top, Math.max(6, (int) (height * 3)));
            }
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, base, top, owner, thickness)) {
                SpellMakerUtil.applyDamage(level, owner, owner, e, damage, school, v);
                // Each contact refreshes both effects, the first at amplifier 1 and the second at
                // 0, with their icons shown.
                e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));
                e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, markTicks, 0, false, true));
            }
        }

        // Carries the same sweep length forward with the next step.
        DelayedTaskScheduler.schedule(() -> sweep(level, owner, v, step + 1, sweepTicks), 1);
    }

}
