/*
 * Builds a disaster spell that sends a comet from a point above and behind the target down onto it
 * over a set number of ticks, then blasts the area. cast derives the start from the aimed feet
 * point, spawnHeight and trailBack, then calls dive with t = 0. dive draws the trail at the eased
 * position and reschedules itself each tick until t reaches the total, when it spawns impact
 * particles and damages everyone gathered in the radius. The chain stops without an impact once
 * caster.m_6084_() returns false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

/**
 * Comet Dive.
 *
 * <p>A comet appears high above the aimed point, offset back against the caster's facing,
 * and dives down a slanted path onto it, detonating on impact with a damaging blast.</p>
 */
public class CometDiveSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "comet_dive"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Comet Dive"; }

    /**
     * DoT keys are declared inline and only the spell-only group is appended; every key read in
     * cast and dive must appear here with the same default.
     */
    @Override
    public java.util.List<ParamDef> params() {
        java.util.List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("trailParticle", "minecraft:flame", "Comet Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:explosion", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("aimRange", 24f, "Aim Range"),
                ParamDef.floatParam("spawnHeight", 16f, "Comet Spawn Height Above Impact"),
                ParamDef.floatParam("trailBack", 6f, "How Far Back the Comet Starts (arc slant)"),
                ParamDef.intParam("diveTicks", 14, "Ticks for the Dive"),
                ParamDef.floatParam("impactRadius", 4f, "Impact Blast Radius"),
                ParamDef.floatParam("damage", 22f, "Impact Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 24f));
        // Offset the start back against the caster's horizontal facing so the dive comes in slanted.
        Vec3 back = caster.m_20154_();
        // Only the horizontal part of the look vector is reversed, so aiming up or down still
        // gives a level offset.
        Vec3 horizBack = new Vec3(-back.f_82479_, 0.0, -back.f_82481_);
        // When the caster looks nearly straight up or down the horizontal part is near zero and
        // cannot be normalised, so the fixed direction (0, 0, -1) is used instead.
        Vec3 backDir = horizBack.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, -1.0) : horizBack.m_82541_();
        // With defaults the comet starts 16 blocks up and 6 back from the target, a path of about
        // 17.1 blocks.
        Vec3 start = target.m_82520_(0.0, v.getFloat("spawnHeight", 16f), 0.0)
                .m_82549_(backDir.m_82490_(v.getFloat("trailBack", 6f)));

        // diveTicks is clamped to at least 1 so the progress division never divides by zero.
        dive(level, caster, v, start, target, 0, Math.max(1, v.getInt("diveTicks", 14)));
    }

    private void dive(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 start, Vec3 end, int t, int total) {
        if (!caster.m_6084_()) return;
        double progress = Math.min(1.0, (double) t / total);
        // Ease-in: the comet accelerates as it falls.
        double eased = progress * progress;
        // Squaring progress makes early steps short and late ones long: with 14 ticks, t = 7 gives
        // eased 0.25, so half the time covers a quarter of the path.
        Vec3 pos = start.m_165921_(end, eased);

        ParticleOptions trail = SpellMakerUtil.resolveParticle(v.getResourceLocation("trailParticle", "minecraft:flame"));
        // A particle id that fails to resolve skips the trail but not the dive or the damage.
        if (trail != null) SpellParticles.send(level, trail, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.15, 0.15, 0.15, 0.02);

        // On the final tick progress is 1, so the last trail puff and the blast share the impact
        // point.
        if (t >= total) {
            float radius = v.getFloat("impactRadius", 4f);
            String school = v.getString("school", "irons_spellbooks:fire");
            ParticleOptions impact = SpellMakerUtil.resolveParticle(v.getResourceLocation("impactParticle", "minecraft:explosion"));
            // Impact particles spread horizontally by 0.3 of the radius, e.g. 1.2 blocks for
            // radius 4, and sit 0.5 above the ground point.
            if (impact != null) SpellParticles.send(level, impact, end.f_82479_, end.f_82480_ + 0.5, end.f_82481_, 12, radius * 0.3, 0.3, radius * 0.3, 0.05);
            // Every entity returned by gatherInRadius gets the same damage value, whatever its
            // distance from the impact.
            for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, end, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, v.getFloat("damage", 22f), school, v);
            }
            return;
        }
        DelayedTaskScheduler.schedule(() -> dive(level, caster, v, start, end, t + 1, total), 1);
    }
}
