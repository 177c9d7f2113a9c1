/*
 * Casts in three scheduled phases. chargeUp sends shrinking particle bursts around the caster over
 * several delayed steps, then hands off to rampage. rampage strikes one entity in a cube around
 * the caster on each step, and after the last strike it schedules an overload nova that damages an
 * area. Each step schedules the next through DelayedTaskScheduler instead of looping, so the
 * phases run across server ticks, and each step re-checks m_6084_ on the caster so the chain stops
 * when that check fails. The two particle options are resolved once in cast and passed down, while
 * ParamValues are read again at every step.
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

/** Unique: a charge-up that becomes a rampage of repeated strikes, ending in an overload nova. */
public class OverchargedRampageSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "overcharged_rampage"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Overcharged Rampage"; }

    /**
     * Template-specific parameters come first and the shared spell-only parameters are appended;
     * the list is copied into an ArrayList because List.of is immutable and cannot take addAll.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("chargeParticle", "minecraft:electric_spark", "Charge-Up Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:crit", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("chargeTicks", 4, "Charge-Up Ticks"),
                ParamDef.intParam("chargeTickDelay", 3, "Charge Tick Delay"),
                ParamDef.floatParam("strikeRange", 8.0f, "Strike Range"),
                ParamDef.intParam("strikeCount", 5, "Rampage Strike Count"),
                ParamDef.intParam("strikeDelayTicks", 2, "Between-Strike Delay"),
                ParamDef.floatParam("strikeDamage", 4.0f, "Per-Strike Damage"),
                ParamDef.floatParam("novaRadius", 4.5f, "Overload Nova Radius"),
                ParamDef.floatParam("novaDamage", 18.0f, "Overload Nova Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When tryBoundSpellOverride reports true, the bound spell replaces everything this
        // template would do.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Every send below checks its particle for null, so a null result from resolveParticle
        // skips only the visuals while damage still happens.
        ParticleOptions charge = SpellMakerUtil.resolveParticle(v.getResourceLocation("chargeParticle", "minecraft:electric_spark"));
        ParticleOptions strike = SpellMakerUtil.resolveParticle(v.getResourceLocation("strikeParticle", "minecraft:crit"));
        chargeUp(level, caster, v, charge, strike, 0);
    }

    /**
     * Runs one charge step per call. It reschedules itself with tick+1 after chargeTickDelay ticks
     * (at least 1), and on the last step it starts the rampage in the same call. With the
     * defaults, steps 0 to 3 run with three 3-tick delays, so the first strike comes about 9 ticks
     * after the cast.
     */
    private void chargeUp(ServerLevel level, LivingEntity caster, ParamValues v, ParticleOptions charge,
                          ParticleOptions strike, int tick) {
        if (!caster.m_6084_()) return;
        Vec3 pos = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        // The clamp to at least 1 keeps the division below from dividing by zero, and with a value
        // of 1 the first call goes straight to the rampage.
        int chargeTicks = Math.max(1, v.getInt("chargeTicks", 4));
        // Worked example with chargeTicks 4: spread is 1.4, 1.175, 0.95 and 0.725 for steps 0 to
        // 3, and it never reaches 0.5 because the last step is chargeTicks-1.
        double spread = 1.4 - (double) tick / chargeTicks * 0.9;   // shrinks toward the caster as it charges
        if (charge != null) SpellParticles.send(level, charge, pos.f_82479_, pos.f_82480_, pos.f_82481_, 18, spread, spread, spread, 0.03);
        if (tick >= chargeTicks - 1) {
            rampage(level, caster, v, strike, 0);
        } else {
            DelayedTaskScheduler.schedule(() -> chargeUp(level, caster, v, charge, strike, tick + 1),
                    Math.max(1, v.getInt("chargeTickDelay", 3)));
        }
    }

    /**
     * Performs strike number strikeNo, counted from 0, then schedules either the next strike or,
     * after the last one, the nova, each strikeDelayTicks (at least 1) later.
     */
    private void rampage(ServerLevel level, LivingEntity caster, ParamValues v, ParticleOptions strike, int strikeNo) {
        if (!caster.m_6084_()) return;
        double range = v.getFloat("strikeRange", 8.0f);
        Vec3 pos = caster.m_20182_();
        // The query covers an axis-aligned cube of side 2*range centred on pos and excludes the
        // caster and any entity that fails m_6084_. With the default 8 this is a 16-block cube, so
        // its corners reach past 8 blocks.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, new AABB(
                pos.f_82479_ - range, pos.f_82480_ - range, pos.f_82481_ - range,
                pos.f_82479_ + range, pos.f_82480_ + range, pos.f_82481_ + range),
                e -> e != caster && e.m_6084_());
        // Takes whichever entity the query lists first, not the nearest one. An empty list leaves
        // target null, and that step deals no damage but still counts toward strikeCount.
        LivingEntity target = targets.stream().findFirst().orElse(null);
        if (target != null) {
            Vec3 tp = target.m_20182_().m_82520_(0.0, 1.0, 0.0);
            if (strike != null) SpellParticles.send(level, strike, tp.f_82479_, tp.f_82480_, tp.f_82481_, 25, 0.3, 0.3, 0.3, 0.04);
            SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("strikeDamage", 4.0f),
                    v.getString("school", "irons_spellbooks:evocation"), false, 0, 0);
        }
        // With strikeCount 5, strikes 0 to 4 run and the nova follows strike 4. A count below 1 is
        // clamped to 1, which gives a single strike and then the nova.
        if (strikeNo >= Math.max(1, v.getInt("strikeCount", 5)) - 1) {
            // Overload nova on the last struck target, or on the caster if there is none
            DelayedTaskScheduler.schedule(() -> {
                // target is only the entity found on the final strike, and it is re-checked with
                // m_6084_ when the nova fires, not when it is scheduled.
                Vec3 np = target != null && target.m_6084_() ? target.m_20182_().m_82520_(0.0, 1.0, 0.0) : caster.m_20182_().m_82520_(0.0, 1.0, 0.0);
                if (strike != null) SpellParticles.send(level, strike, np.f_82479_, np.f_82480_, np.f_82481_, 90, 1.0, 0.8, 1.0, 0.08);
                // Nova radius, damage and school are read when the scheduled task runs, one
                // strikeDelayTicks after the last strike.
                BranchingParticleUtil.damageArea(level, caster, np, v.getFloat("novaRadius", 4.5f),
                        v.getFloat("novaDamage", 18.0f), v.getString("school", "irons_spellbooks:evocation"));
            }, Math.max(1, v.getInt("strikeDelayTicks", 2)));
        } else {
            DelayedTaskScheduler.schedule(() -> rampage(level, caster, v, strike, strikeNo + 1),
                    Math.max(1, v.getInt("strikeDelayTicks", 2)));
        }
    }
}
