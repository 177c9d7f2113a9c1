/*
 * Lays a row of charges ahead of the caster and detonates them in order, with nearby charges
 * triggering early. cast fixes every charge position up front and schedules detonate for index 0
 * after fuseTicks. detonate and advance call each other through DelayedTaskScheduler: each
 * detonate call, whether it fires or skips, ends in advance, which schedules index + 1 until the
 * array ends. The detonated array is shared by every scheduled task; a charge whose flag is set is
 * skipped, so a charge triggered early by a neighbour does not fire again when the main sequence
 * reaches it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** EXPLOSIVES: lays a trail of charges ahead of the caster that detonate in sequence, moving away from the caster. */
public class PowderTrailSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on chargeCount, also shown in the parameter label, which bounds the array sizes and
     * the number of scheduled tasks.
     */
    private static final int MAX_CHARGES = 24;

    @Override
    public String id() {
        return "powder_trail";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Powder Trail";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("fuseParticle", "minecraft:crit", "Fuse Particle"),
                ParamDef.particleParam("blastParticle", "minecraft:explosion", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("chargeCount", 8, "Number of Charges (capped at " + MAX_CHARGES + ")"),
                ParamDef.floatParam("spacing", 1.6f, "Distance Between Charges"),
                ParamDef.intParam("fuseTicks", 15, "Delay Before the First Charge Lights"),
                ParamDef.intParam("burnStepTicks", 4, "Ticks Between Consecutive Charges"),
                ParamDef.floatParam("blastRadius", 2.6f, "Blast Radius Per Charge"),
                ParamDef.floatParam("sympatheticRadius", 2.5f, "Range That Sets Nearby Charges Off Early"),
                ParamDef.floatParam("damage", 7.0f, "Damage Per Charge"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // chargeCount is clamped to 1..24, so 0 gives one charge and 40 gives 24.
        int count = Math.min(MAX_CHARGES, Math.max(1, values.getInt("chargeCount", 8)));
        float spacing = values.getFloat("spacing", 1.6f);

        Vec3 facing = caster.m_20154_();
        // Only the two horizontal components of the facing are kept, so the trail stays at ground
        // height.
        Vec3 dir = new Vec3(facing.f_82479_, 0, facing.f_82481_);
        // When the flattened vector's measure is below 1.0E-4, the trail falls back to the unit +Z
        // direction.
        if (dir.m_82556_() < 1.0E-4) dir = new Vec3(0, 0, 1);
        dir = dir.m_82541_();
        // The first charge sits 1.5 ahead of the caster rather than on top of them.
        Vec3 start = caster.m_20182_().m_82549_(dir.m_82490_(1.5));

        Vec3[] positions = new Vec3[count];
        // Shared fired-flags captured by every scheduled detonate, indexed the same way as
        // positions.
        boolean[] detonated = new boolean[count];
        ParticleOptions fuse = SpellMakerUtil.resolveParticle(values.getResourceLocation("fuseParticle", "minecraft:crit"));
        for (int i = 0; i < count; i++) {
            // Positions are fixed at cast time: with spacing 1.6, charge 3 lies 1.5 + 4.8 = 6.3
            // ahead of the caster.
            positions[i] = start.m_82549_(dir.m_82490_(spacing * i));
            if (fuse != null) {
                SpellParticles.send(level, fuse, positions[i].f_82479_, positions[i].f_82480_ + 0.1, positions[i].f_82481_,
                        4, 0.1, 0.05, 0.1, 0.01);
            }
        }

        int firstDelay = Math.max(1, values.getInt("fuseTicks", 15));
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, values, positions, detonated, 0), firstDelay);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3[] positions, boolean[] detonated, int index) {
        // When the caster check fails, nothing fires but advance still runs, so the sequence keeps
        // stepping through the remaining indices until it reaches the end.
        if (!caster.m_6084_() || index < 0 || index >= positions.length) {
            advance(level, caster, values, positions, detonated, index);
            return;
        }
        // This charge was already set off by a neighbour; it is skipped, but the sequence still
        // moves on.
        if (detonated[index]) {
            advance(level, caster, values, positions, detonated, index);
            return;
        }
        // The flag is set before the damage and the sympathetic scan, so the scan excludes this
        // charge and any later call for it is skipped.
        detonated[index] = true;
        float radius = values.getFloat("blastRadius", 2.6f);
        float dmg = values.getFloat("damage", 7.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        Vec3 c = positions[index];
        ParticleOptions blast = SpellMakerUtil.resolveParticle(values.getResourceLocation("blastParticle", "minecraft:explosion"));
        // The particle spread scales with radius: the default 2.6 gives a horizontal spread of
        // 0.78.
        if (blast != null) SpellParticles.send(level, blast, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 8, radius * 0.3, 0.3, radius * 0.3, 0.04);
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, c, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, values);
        }
        // Sympathetic detonation: any nearby charge that hasn't fired yet goes off shortly after.
        float sym = values.getFloat("sympatheticRadius", 2.5f);
        for (int j = 0; j < positions.length; j++) {
            // With the defaults, spacing 1.6 is within the 2.5 range but 3.2 is not, so only the
            // immediate neighbours on each side are triggered, two ticks later, which is faster
            // than the default four-tick burn step. A neighbour can be queued more than once; its
            // flag stops a second firing.
            if (!detonated[j] && j != index && positions[j].m_82554_(c) <= sym) {
                final int linked = j;
                DelayedTaskScheduler.schedule(() -> detonate(level, caster, values, positions, detonated, linked), 2);
            }
        }
        // Sympathetic detonations also reach this call, so each one starts its own run toward the
        // end of the line; the flags stop a charge from firing twice.
        advance(level, caster, values, positions, detonated, index);
    }

    private void advance(ServerLevel level, LivingEntity caster, ParamValues values,
                         Vec3[] positions, boolean[] detonated, int index) {
        // advance stops scheduling once next reaches the array length, which ends every chain.
        int next = index + 1;
        if (next >= positions.length) return;
        int step = Math.max(1, values.getInt("burnStepTicks", 4));
        DelayedTaskScheduler.schedule(() -> detonate(level, caster, values, positions, detonated, next), step);
    }
}
