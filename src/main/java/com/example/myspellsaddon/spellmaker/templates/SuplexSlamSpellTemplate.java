/*
 * Melee grab that launches the nearest living entity within grab range upward, along with the
 * caster by default, holds it for a hang time, then drives it down for direct damage and a
 * shockwave around it. cast does the grab and lift and schedules slam once after the hang. The
 * only state carried between the two is the captured target and its saved custom name. The
 * target's name is swapped for the flip name during the hang and put back at the start of slam.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SuplexSlamSpellTemplate implements SpellMakerTemplate {
    private static final String FLIP_NAME = "Dinnerbone";
    @Override public String id() { return "suplex_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Suplex Slam"; }

    /**
     * Damage-over-time keys are declared inline in this list; only the spell-only group is
     * appended after them.
     */
    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("liftParticle", "minecraft:crit", "Lift Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("grabRange", 4f, "Grab Range"),
                ParamDef.floatParam("liftHeight", 4f, "How High the Grab Lifts Both"),
                ParamDef.intParam("hangTicks", 12, "Airborne Hang Time Before the Slam"),
                ParamDef.floatParam("slamDownForce", 2.2f, "Downward Velocity on the Slam"),
                ParamDef.floatParam("slamDamage", 16f, "Direct Slam Damage"),
                ParamDef.floatParam("impactRadius", 3.5f, "Shockwave Radius"),
                ParamDef.floatParam("impactDamage", 8f, "Shockwave Damage"),
                ParamDef.boolParam("liftCaster", true, "Lift the Caster Too (false = only the target flies)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The search starts from the caster's position; when nothing is in range the spell ends
        // with no effect and nothing is scheduled.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), values.getFloat("grabRange", 4f), caster);
        if (target == null) return;
        float lift = values.getFloat("liftHeight", 4f);
        boolean liftCaster = values.getBoolean("liftCaster", true);

        net.minecraft.core.particles.ParticleOptions liftParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("liftParticle", "minecraft:crit"));

        // "Dinnerbone" renders the lifted entity upside down; the old name is restored at the slam.
        Component savedName = target.m_7770_();
        target.m_6593_(Component.m_237113_(FLIP_NAME));

        target.m_20340_(false);
        // Upward speed is liftHeight times 0.22, so the default of 4 gives 0.88; the target's
        // existing motion is overwritten entirely.
        target.m_20334_(0, lift * 0.22, 0);
        target.f_19864_ = true;
        target.f_19789_ = 0;
        if (liftCaster) {
            // The caster keeps the first and third components of its current motion, and only the
            // vertical part is set to the same lift speed, so both rise together.
            caster.m_20334_(caster.m_20184_().f_82479_, lift * 0.22, caster.m_20184_().f_82481_);
            caster.f_19864_ = true;
            caster.f_19789_ = 0;
        }
        if (liftParticle != null) {
            SpellParticles.send(level, liftParticle, target.m_20185_(), target.m_20186_(), target.m_20189_(), 12, 0.3, 0.5, 0.3, 0.05);
        }

        // The hang is at least one tick, so a hangTicks of 0 or less still delays the slam to a
        // later tick.
        int hang = Math.max(1, values.getInt("hangTicks", 12));
        DelayedTaskScheduler.schedule(() -> slam(level, caster, values, target, savedName), hang);
    }

    private void slam(ServerLevel level, LivingEntity caster, ParamValues values, LivingEntity target, Component savedName) {
        // The name is restored before the alive check, so a target that died during the hang still
        // gets its old name back.
        target.m_6593_(savedName);
        // A dead target gets no downward push, no slam damage and no shockwave.
        if (!target.m_6084_()) return;

        float slamForce = values.getFloat("slamDownForce", 2.2f);
        float slamDamage = values.getFloat("slamDamage", 16f);
        float radius = values.getFloat("impactRadius", 3.5f);
        float impactDamage = values.getFloat("impactDamage", 8f);
        String school = values.getString("school", "irons_spellbooks:nature");
        net.minecraft.core.particles.ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("slamParticle", "minecraft:explosion"));

        // Horizontal motion is cut to 20% and the vertical part is set to minus slamDownForce,
        // -2.2 with the default.
        target.m_20334_(target.m_20184_().f_82479_ * 0.2, -slamForce, target.m_20184_().f_82481_ * 0.2);
        target.f_19864_ = true;
        SpellMakerUtil.applyDamage(level, caster, caster, target, slamDamage, school, values);

        // The shockwave is centred on the target's position at this moment, just after its
        // velocity was changed, not on where it will later land.
        Vec3 groundPoint = target.m_20182_();
        if (slamParticle != null) {
            // Particle spread scales with the radius: the default 3.5 gives 1.05 horizontally.
            SpellParticles.send(level, slamParticle, groundPoint.f_82479_, groundPoint.f_82480_ + 0.3, groundPoint.f_82481_, 14, radius * 0.3, 0.2, radius * 0.3, 0.06);
        }
        for (LivingEntity others : SpellMakerUtil.gatherInRadius(level, groundPoint, radius, caster)) {
            // The target already took slamDamage above, so it is skipped here to avoid a second
            // hit from the shockwave.
            if (others == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, others, impactDamage, school, values);
        }
    }
}
