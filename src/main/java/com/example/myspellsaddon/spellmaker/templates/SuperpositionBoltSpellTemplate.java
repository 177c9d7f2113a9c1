/*
 * Fires three bolts from the caster's cast origin in a fan: the look direction, plus the same
 * direction turned by the spread angle to either side. The bolts are tracked in three parallel
 * lists of visuals, positions and velocities that share an index and are changed in place by a
 * tick method that reschedules itself, one step per server tick. The first bolt to meet a living
 * entity collapses all three into a single hit for base damage times the collapse multiplier. If
 * no bolt hits before the step budget runs out, killAll fizzles them all.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SuperpositionBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "superposition_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Superposition Bolt"; }

    /**
     * The template's own keys come first, followed by the shared damage-over-time group, one
     * particle slot and the spell-only group; cast and tick read the same keys with the same
     * defaults as declared here.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:amethyst_shard", "Bolt Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("spreadAngle", 20f, "Spread Between Possibilities (degrees)"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.floatParam("speed", 1.2f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 6f, "Base Damage"),
                ParamDef.floatParam("collapseMultiplier", 3f, "Damage Multiplier on Collapse")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override takes the cast, none of the bolt logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 look = caster.m_20154_();
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // With the default of 20 degrees, the loop below uses yaws of -20, 0 and +20 degrees.
        double spreadRad = Math.toRadians(values.getFloat("spreadAngle", 20f));

        List<SpellVisualProp> visuals = new ArrayList<>();
        List<Vec3> positions = new ArrayList<>();
        List<Vec3> velocities = new ArrayList<>();
        // i runs -1, 0, 1, so list index 0 holds yaw -spread, index 1 the straight bolt and index
        // 2 yaw +spread; all three start at the same origin.
        for (int i = -1; i <= 1; i++) {
            double yaw = i * spreadRad;
            double cos = Math.cos(yaw), sin = Math.sin(yaw);
            // Turns the look vector's first and third components by yaw and keeps its middle
            // (vertical) component as is; with a spread of 0 all three bolts overlap.
            Vec3 dir = new Vec3(look.f_82479_ * cos - look.f_82481_ * sin, look.f_82480_, look.f_82479_ * sin + look.f_82481_ * cos).m_82541_();
            velocities.add(dir); positions.add(origin);
            visuals.add(SpellVisualProp.spawn(level, origin, values, "mainVisual", "minecraft:amethyst_shard", 80));
        }
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.amethyst_block.chime", 1.2f, 1.4f);
        // The step budget is range divided by speed, truncated, with speed floored at 0.3. The
        // defaults give 32 / 1.2 = 26.67, so 26 steps; a speed of 0.1 is treated as 0.3 and gives
        // 106 steps.
        int maxSteps = (int) (values.getFloat("range", 32f) / Math.max(0.3, values.getFloat("speed", 1.2f)));
        // Step 0 runs at once inside cast; tick schedules each later step one tick apart.
        tick(level, caster, values, visuals, positions, velocities, 0, maxSteps);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<SpellVisualProp> visuals,
                      List<Vec3> positions, List<Vec3> velocities, int step, int maxSteps) {
        // Reaching the budget fizzles every bolt still in the lists; a collapse returns earlier
        // and never gets here.
        if (step >= maxSteps) { killAll(level, positions, visuals); return; }
        // Speed is re-read and floored each step exactly as in cast, so movement per step matches
        // the budget computed there.
        double speed = Math.max(0.3, values.getFloat("speed", 1.2f));
        for (int i = 0; i < visuals.size(); i++) {
            Vec3 prev = positions.get(i);
            Vec3 next = prev.m_82549_(velocities.get(i).m_82490_(speed));
            positions.set(i, next);
            visuals.get(i).place(next, velocities.get(i));
            SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123771_, next.f_82479_, next.f_82480_, next.f_82481_, 1, 0, 0, 0, 0);

            // The hit test covers the whole segment from the previous position to the new one, not
            // only the new point, with 0.6 passed as its width.
            List<LivingEntity> hits = SpellFx.line(level, caster, prev, next, 0.6);
            LivingEntity first = hits.stream().findFirst().orElse(null);
            // Collapse removes every visual, the hitting bolt included, and draws particle lines
            // from each other bolt's stored position to the hit point. Bolts with a higher index
            // have not moved yet this step, so their lines start at last step's position.
            if (first != null) {
                for (int j = 0; j < visuals.size(); j++) {
                    if (j != i) SpellMakerUtil.spawnParticleLine(level, net.minecraft.core.particles.ParticleTypes.f_123771_, positions.get(j), next, 10);
                    visuals.get(j).m_146870_();
                }
                first.f_19802_ = 0;
                // Damage is base times multiplier, 6 * 3 = 18 with the defaults. The return below
                // ends the chain, so no further tick is scheduled and killAll is not called.
                SpellMakerUtil.applyDamage(level, caster, caster, first, values.getFloat("damage", 6f) * values.getFloat("collapseMultiplier", 3f), values.getString("school", "irons_spellbooks:ender"), values);
                SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123747_, next.f_82479_, next.f_82480_, next.f_82481_, 1, 0, 0, 0, 0);
                SpellMakerUtil.playSoundId(level, next, "minecraft:block.amethyst_block.break", 1.4f, 0.6f);
                return;
            }
            BlockPos blockPos = BlockPos.m_274446_(next);
            // If the block at the new position fails this collision-shape check, this bolt's
            // stored velocity is replaced by Vec3.f_82478_ and its later steps use that vector,
            // while the other bolts keep their own.
            if (!level.m_8055_(blockPos).m_60812_(level, blockPos).m_83281_()) velocities.set(i, Vec3.f_82478_);
        }
        // This is reached only when no bolt hit this step; the same lists are passed on, so
        // positions and velocities carry over to the next tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, visuals, positions, velocities, step + 1, maxSteps), 1);
    }

    /**
     * Called only when the step budget runs out; it puffs six particles at each bolt's last
     * position and removes that bolt's visual.
     */
    private void killAll(ServerLevel level, List<Vec3> positions, List<SpellVisualProp> visuals) {
        for (int i = 0; i < visuals.size(); i++) {
            Vec3 p = positions.get(i);
            SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123771_, p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.1, 0.1, 0.1, 0);
            visuals.get(i).m_146870_();
        }
    }
}
