/*
 * Fires a projectile on a ballistic path that peaks at least arcHeight above the launch point and
 * comes down where the caster is aiming. cast() first offers the cast to the entity-or-spell
 * override. It then raycasts ahead up to maxRange to find the landing point and solves a launch
 * velocity under a constant per-tick gravity. The projectile takes its remaining settings from
 * configure(v). Its position and velocity are set before it is added to the level.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedArcDiveProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Launches a projectile on a ballistic arc that lands on the point the caster is aiming at. */
public class ArcDiveSpellTemplate implements SpellMakerTemplate {

    /**
     * This is the per-tick downward acceleration used by the launch math. The projectile lands on
     * the aimed point only if this matches the gravity that CraftedArcDiveProjectile actually
     * applies in flight.
     */
    private static final double GRAVITY = 0.03;

    @Override public String id() { return "arc_dive"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Arc Dive"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 15f, "Damage"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.floatParam("maxRange", 15f, "Max Range"),
                ParamDef.floatParam("arcHeight", 4f, "Arc Peak Height"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The damage, radius, school and particle passed to the override use the same defaults as
        // params(). If the override returns true, no projectile is launched.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v,
                v.getFloat("damage", 15f), v.getFloat("radius", 3f), v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) return;
        // Raycast forward to find where the caster is actually aiming,
        // then launch the projectile so it arcs to land on that point.
        float range = v.getFloat("maxRange", 15f);
        float arcHeight = v.getFloat("arcHeight", 4f);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // The aimed point starts at full range straight along look. A block collision, with fluids
        // ignored, replaces it with the hit location.
        Vec3 aimedPoint = origin.m_82549_(look.m_82490_(range));
        HitResult hit = level.m_45547_(new ClipContext(origin, aimedPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            aimedPoint = hit.m_82450_();
        }

        // The projectile launches half a block ahead of the cast origin, while the raycast above
        // starts at the origin itself.
        Vec3 launchPos = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        double dx = aimedPoint.f_82479_ - launchPos.f_82479_;
        double dz = aimedPoint.f_82481_ - launchPos.f_82481_;
        double dy = aimedPoint.f_82480_ - launchPos.f_82480_;
        // The peak above the launch point is at least arcHeight and at least half a block above
        // the target, so the projectile always descends onto it. Example with arcHeight 4 and dy
        // 0: vy = √0.24 ≈ 0.49, tUp ≈ 16.3 ticks, tDown ≈ 16.3 ticks, for about 32.7 ticks in
        // total. A target 10 blocks away then gives vx ≈ 0.31 per tick.
        double targetHeight = Math.max(arcHeight, dy + 0.5);
        double vy = Math.sqrt(2 * GRAVITY * targetHeight);
        double tUp = vy / GRAVITY;
        double dropHeight = targetHeight - dy;
        // Because targetHeight is at least dy + 0.5, dropHeight is at least 0.5 for finite inputs,
        // so tDown is positive.
        double tDown = dropHeight > 0 ? Math.sqrt(2 * dropHeight / GRAVITY) : 0;
        // Horizontal speed stays constant, spreading dx and dz evenly over the whole flight time.
        // The floor of one tick keeps the division finite.
        double totalTicks = Math.max(tUp + tDown, 1);
        double vx = dx / totalTicks;
        double vz = dz / totalTicks;

        var projectile = new CraftedArcDiveProjectile(level, caster);
        projectile.configure(v);
        projectile.setModelId(v.getString("mainVisualModel", ""));
        projectile.m_6034_(launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_);
        projectile.m_20334_(vx, vy, vz);
        level.m_7967_(projectile);
    }
}
