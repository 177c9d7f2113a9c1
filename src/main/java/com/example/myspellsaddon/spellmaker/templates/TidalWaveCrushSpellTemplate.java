/*
 * Drives a water surge that advances from the caster in a straight horizontal line, one step per
 * scheduled call. cast fixes the origin and flattened facing once, resolves both particles and
 * runs step 0. Each surge call draws a wall of particles and damages mobs around that step's
 * center. It then either schedules itself with step + 1 or, on the final step, sprays the crash
 * burst and deals area damage. Every step re-reads its numbers from the same ParamValues and stops
 * early once the caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * §bTidal Wave Crush§r — a water surge travels along the caster's horizontal facing in steps
 * (each step is a wall of particles, growing taller, that damages mobs in its path), then
 * crashes at the last step with a burst of spray and area damage.
 */
public class TidalWaveCrushSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "tidal_wave_crush"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Tidal Wave Crush"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
                ParamDef.particleParam("crashParticle", "minecraft:bubble_pop", "Crash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("surgeSteps", 8, "Surge Steps"),
                ParamDef.floatParam("stepDistance", 2.5f, "Distance Per Step"),
                ParamDef.floatParam("waveWidth", 5.0f, "Wave Width"),
                ParamDef.floatParam("surgeDamage", 3.5f, "Per-Step Surge Damage"),
                ParamDef.intParam("stepDelayTicks", 2, "Step Delay"),
                ParamDef.floatParam("crashRadius", 4.5f, "Final Crash Radius"),
                ParamDef.floatParam("crashDamage", 20.0f, "Final Crash Damage")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 start = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        // Zeroing the vertical part before normalizing keeps the surge level when the caster looks
        // up or down, and gives it unit length so stepDistance is measured in blocks.
        Vec3 flatDir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        surge(level, caster, v, start, flatDir, SpellMakerUtil.resolveParticle(v.getResourceLocation("waveParticle", "minecraft:splash")),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("crashParticle", "minecraft:bubble_pop")), 0);
    }

    /**
     * Runs one surge step; origin, dir and the resolved particles stay fixed for the whole chain,
     * and only step changes between calls.
     */
    private void surge(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin, Vec3 dir,
                       ParticleOptions wavePart, ParticleOptions crashPart, int step) {
        if (!caster.m_6084_()) return;
        int steps = Math.max(1, v.getInt("surgeSteps", 8));
        double stepDistance = v.getFloat("stepDistance", 2.5f);
        double width = v.getFloat("waveWidth", 5.0f);
        // Height rises linearly with the step: with 8 steps, step 0 is 1.0 and step 7 is 1 + 7/8 ×
        // 2.5 = 3.1875 blocks above the center.
        double height = 1.0 + (double) step / steps * 2.5; // wave grows taller as it advances
        // The center sits (step + 1) × stepDistance along dir, so even the first wall is one step
        // ahead: with 2.5, step 0 is 2.5 blocks out and step 7 is 20.
        Vec3 center = origin.m_82520_(dir.f_82479_ * stepDistance * (step + 1), 0, dir.f_82481_ * stepDistance * (step + 1));
        Vec3 lateral = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        // Wall of water.
        if (wavePart != null) {
            // The wall spans width along the sideways axis at 0.6-block spacing; width 5 gives
            // nine columns, at offsets −2.5 through 2.3.
            for (double off = -width / 2; off <= width / 2; off += 0.6) {
                Vec3 p = center.m_82520_(lateral.f_82479_ * off, 0, lateral.f_82481_ * off);
                SpellParticles.send(level, wavePart,
                        p.f_82479_, p.f_82480_ + height, p.f_82481_, 6, 0.2, 0.3, 0.2, 0.02);
            }
        }
        // The hit box is axis-aligned, width × width around the center whatever the facing, and
        // reaches from one block below the center to one above the wall top; the caster and dead
        // entities are filtered out.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(center.f_82479_ - width / 2, center.f_82480_ - 1,
                        center.f_82481_ - width / 2, center.f_82479_ + width / 2, center.f_82480_ + height + 1,
                        center.f_82481_ + width / 2), t -> t != caster && t.m_6084_())) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("surgeDamage", 3.5f),
                    v.getString("school", "irons_spellbooks:ice"), false, 0, 0);
        }

        // The last step (steps − 1) crashes instead of scheduling, so a target inside that step's
        // box takes both the surge hit and the crash.
        if (step >= steps - 1) {
            // Crash: burst of spray and area damage at the end of the surge.
            if (crashPart != null) {
                SpellParticles.send(level, crashPart, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 130, width / 2, 1.5, width / 2, 0.1);
            }
            BranchingParticleUtil.damageArea(level, caster, center, v.getFloat("crashRadius", 4.5f),
                    v.getFloat("crashDamage", 20.0f), v.getString("school", "irons_spellbooks:ice"));
        } else {
            // The delay between steps is raised to at least one tick.
            DelayedTaskScheduler.schedule(() -> surge(level, caster, v, origin, dir, wavePart, crashPart, step + 1),
                    Math.max(1, v.getInt("stepDelayTicks", 2)));
        }
    }
}
