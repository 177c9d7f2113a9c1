/*
 * Moves the caster along a fixed horizontal direction for a set number of ticks, damaging each
 * living entity on its path once, then brakes and can turn the caster toward the nearest living
 * entity. cast fixes the direction and starts dashTick, which reschedules itself every tick with
 * the position it just read, so each call sweeps the segment travelled since the call before. The
 * hit set is created in cast and shared by every call of one dash.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dash — drives the caster forward for a few ticks, hitting each entity along the way once, and
 * optionally turns the caster to face the nearest enemy when the dash ends.
 */
public class DashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "dash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Dash";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("dashSpeed", 1.4f, "Dash Speed (blocks/tick)"),
                ParamDef.intParam("dashTicks", 6, "Dash Duration (ticks)"),
                ParamDef.floatParam("damage", 5f, "Damage To Each Entity Passed"),
                ParamDef.floatParam("hitRadius", 1.2f, "Hit Width"),
                ParamDef.boolParam("faceNearestEnemy", true, "Turn To Face the Nearest Enemy At the End"),
                ParamDef.floatParam("faceRange", 12f, "Range For Finding That Enemy")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The direction is taken once here; turning during the dash does not steer it.
        Vec3 dir = SpellFx.flatForward(caster);
        // At least one tick of movement, since the end check compares tick against this value.
        int dashTicks = Math.max(1, v.getInt("dashTicks", 6));
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.player.attack.sweep", 1.0f, 1.4f);
        // One set for the whole dash, so each entity is hit at most once.
        dashTick(level, caster, v, dir, 0, dashTicks, caster.m_20182_(), new HashSet<>());
    }

    private void dashTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 dir,
                          int tick, int dashTicks, Vec3 lastPos, Set<LivingEntity> hit) {
        if (!caster.m_6084_()) return;
        // On tick 0 lastPos equals this position, so the first sweep covers only the starting
        // spot.
        Vec3 now = caster.m_20182_();
        // Sweep the stretch covered since the previous tick.
        float damage = v.getFloat("damage", 5f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        double radius = Math.max(0.1, v.getFloat("hitRadius", 1.2f));
        // Both ends of the swept segment are raised by half of caster.m_20206_(), so the line runs
        // through the body instead of along the feet.
        Vec3 lift = new Vec3(0, caster.m_20206_() * 0.5, 0);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, lastPos.m_82549_(lift), now.m_82549_(lift), caster, radius)) {
            // add returns false for an entity already in the set, which skips repeat damage.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }
        }
        // The end call comes at tick == dashTicks, after dashTicks calls that set velocity; it
        // only sweeps, brakes and optionally turns.
        if (tick >= dashTicks) {
            // Braking keeps 20% of horizontal speed and all vertical speed, so 1.4 blocks/tick
            // becomes 0.28.
            caster.m_20256_(caster.m_20184_().m_82542_(0.2, 1.0, 0.2));
            caster.f_19864_ = true;
            if (v.getBoolean("faceNearestEnemy", true)) faceNearest(level, caster, v);
            return;
        }
        double speed = v.getFloat("dashSpeed", 1.4f);
        // Vertical speed is kept but never downward, so the dash does not dig into the ground.
        caster.m_20334_(dir.f_82479_ * speed, Math.max(caster.m_20184_().f_82480_, 0.0), dir.f_82481_ * speed);
        caster.f_19864_ = true;
        caster.f_19789_ = 0f;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:cloud"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, now.f_82479_, now.f_82480_ + 0.5, now.f_82481_, v, particle);
        }
        // now becomes the next lastPos so the following sweep starts where this one ended.
        DelayedTaskScheduler.schedule(() -> dashTick(level, caster, v, dir, tick + 1, dashTicks, now, hit), 1);
    }

    /** Turns the caster's body and head toward the closest living entity in range, if any. */
    private void faceNearest(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The nearest living entity is used as returned, with no enemy or ally filter in this
        // method.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), v.getFloat("faceRange", 12f), caster);
        if (target == null) return;
        // Direction from the caster's m_146892_ position to the target's.
        Vec3 to = target.m_146892_().m_82546_(caster.m_146892_());
        double flat = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // Yaw 0 faces +z: a target straight along +z gives atan2(1, 0) = 90 degrees, minus 90 = 0;
        // one along +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90f;
        // Pitch is negative for a target above: one block up and one across gives -45 degrees.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, flat));
        // The same yaw goes to all three yaw setters while pitch is set once, keeping body, head
        // and view aligned.
        caster.m_146922_(yaw);
        caster.m_146926_(pitch);
        caster.m_5616_(yaw);
        caster.m_5618_(yaw);
    }
}
