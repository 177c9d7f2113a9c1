/*
 * Makes the mob cast at its target while the target is within range, on a cooldown, using settings
 * read from ParamValues. Each cast first tries the bound spell named by "spellId" through
 * SpellMakerUtil.castBoundSpell. If that key is blank or the call returns false, it fires a
 * CraftedImpactProjectile configured from the same values. It claims move and look flags but
 * issues no movement itself.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.EnumSet;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class SummonRangedCastGoal extends Goal {
    private final Mob mob;
    private final ParamValues castValues;
    private final double range;
    private final int cooldownTicks;

    private int ticksUntilNextCast;

    public SummonRangedCastGoal(Mob mob, ParamValues castValues, double range, int cooldownTicks) {
        this.mob = mob;
        this.castValues = castValues;
        this.range = range;
        this.cooldownTicks = cooldownTicks;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        // The range is compared squared: a range of 16 allows a squared distance up to 256.
        return target != null && target.m_6084_() && mob.m_20280_(target) <= range * range;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        ticksUntilNextCast = 0;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);

        // After a cast, cooldownTicks further ticks are spent counting down, so casts are
        // cooldownTicks+1 ticks apart.
        if (ticksUntilNextCast > 0) {
            ticksUntilNextCast--;
            return;
        }

        if (!(mob.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        // The cooldown is set before the spell-or-projectile choice, so either path uses it up. A
        // failed bound-spell cast still falls through to the projectile on the same tick.
        ticksUntilNextCast = cooldownTicks;

        String spellId = castValues.getString("spellId", "");
        if (!spellId.isBlank()) {
            // The mob is turned toward the target only for the bound spell; the projectile below
            // is aimed by its own vector.
            mob.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
            // The level is clamped to at least 1, and a missing key gives 1.
            int spellLevel = Math.max(1, castValues.getInt("spellLevel", 1));
            if (SpellMakerUtil.castBoundSpell(server, mob, spellId, spellLevel)) {
                return;
            }
        }

        CraftedImpactProjectile projectile = new CraftedImpactProjectile(mob.m_9236_(), mob);
        projectile.configure(castValues);

        Vec3 eyePos = mob.m_146892_();
        projectile.m_6034_(eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_);

        // The projectile starts at the mob's eye point and travels along the unit vector from
        // there to the target's m_146892_ point.
        Vec3 direction = target.m_146892_().m_82546_(eyePos).m_82541_();
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.6F, 1.0F);
        server.m_7967_(projectile);
    }
}
