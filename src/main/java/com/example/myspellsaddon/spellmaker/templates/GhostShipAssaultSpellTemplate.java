/*
 * Casts a spell that draws a particle ship a set distance from the target, fires a timed volley of
 * cannon shots and ends with a ram. cast() builds a horizontal frame from the caster toward the
 * target, draws the hull line and fires the first cannon. fireCannon() damages one impact point
 * per call and schedules the next index through DelayedTaskScheduler; after the last index it
 * schedules ram(). ram() damages every living entity other than the caster in a box around the
 * target. Each scheduled step re-checks m_6084_ on the caster and stops the rest of the sequence
 * if it fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GhostShipAssaultSpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "ghost_ship_assault";
    }

    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    public String displayName() {
        return "Ghost Ship Assault";
    }

    public List<ParamDef> params() {
        final List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("hullParticle", "minecraft:soul_fire_flame", "Hull Outline Particle"),
                ParamDef.particleParam("cannonParticle", "minecraft:smoke", "Cannon Fire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("cannonCount", 6, "Cannons Fired"),
                ParamDef.floatParam("shipDistance", 14F, "Ship Distance From Caster"),
                ParamDef.floatParam("cannonSpacing", 2F, "Cannon Spacing Along Hull"),
                ParamDef.floatParam("cannonDamage", 6F, "Per-Cannon Damage"),
                ParamDef.intParam("cannonDelayTicks", 3, "Delay Between Cannons"),
                ParamDef.intParam("ramDelayTicks", 8, "Delay Before Ram"),
                ParamDef.floatParam("ramDamage", 24F, "Ram Damage"),
                ParamDef.floatParam("collisionRadius", 1.5F, "Cannon Collision Thickness"),
                ParamDef.floatParam("ramCollisionRadius", 3.5F, "Ram Collision Thickness")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(final ServerLevel level, final LivingEntity caster, final ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        // The aim range is fixed at 18 here rather than read from params.
        final Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, 18F);
        final Vec3 toTarget = target.m_82546_(caster.m_20182_());
        // forward is the horizontal direction from caster to target, and side is forward turned
        // 90° in the horizontal plane. The hull, the muzzles and the impact spread all lie along
        // side.
        final Vec3 forward = new Vec3(toTarget.f_82479_, 0D, toTarget.f_82481_).m_82541_();
        final Vec3 side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        final double offset = params.getFloat("shipDistance", 14F);
        // The ship sits behind the target, back along the caster's line of approach.
        final Vec3 shipCenter = target.m_82520_(forward.f_82479_ * -offset, 2D, forward.f_82481_ * -offset);
        final ParticleOptions hull = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("hullParticle", "minecraft:soul_fire_flame"));
        final ParticleOptions cannon = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("cannonParticle", "minecraft:smoke"));
        // A null hull particle skips only the outline; the cannons and the ram still run.
        if (hull != null) {
            // The outline runs from −6 to +6 along side in 0.8 steps, a 12-long line centred on
            // shipCenter.
            for (double s = -6D; s <= 6D; s += 0.8D) {
                final Vec3 p = shipCenter.m_82520_(side.f_82479_ * s, 0D, side.f_82481_ * s);
                SpellParticles.send(level, hull, p.f_82479_, p.f_82480_, p.f_82481_, 4, 0.20D, 0.30D, 0.20D, 0.01D);
            }
        }
        fireCannon(level, caster, params, shipCenter, side, target, cannon, 0);
    }

    private void fireCannon(final ServerLevel level, final LivingEntity caster, final ParamValues params,
            final Vec3 shipCenter,
            final Vec3 side,
            final Vec3 target,
            final ParticleOptions cannon,
            final int index) {
        if (!caster.m_6084_())
            return;
        // count is floored at 1, so a zero or negative setting still fires one cannon before the
        // ram.
        final int count = Math.max(1, params.getInt("cannonCount", 6));
        // Offsets are centred on the hull. For 6 cannons with spacing 2, index 0 gives (0 − 2.5) ×
        // 2 = −5 and index 5 gives +5.
        final double s = (index - (count - 1) / 2D) * params.getFloat("cannonSpacing", 2F);
        final Vec3 muzzle = shipCenter.m_82520_(side.f_82479_ * s, 0D, side.f_82481_ * s);
        // Impacts spread along side at 0.4 of the muzzle offset, so ±5 becomes ±2, and sit 1.2
        // below the target point.
        final Vec3 impact = target.m_82520_(side.f_82479_ * s * 0.4D, -1.2D, side.f_82481_ * s * 0.4D);
        // Without a cannon particle the shot is invisible, but the damage below still applies.
        if (cannon != null) {
            BranchingParticleUtil.drawPath(level, cannon, t -> muzzle.m_165921_(impact, t), 20);
            SpellParticles.send(level, cannon, impact.f_82479_, impact.f_82480_, impact.f_82481_, 18, 0.30D, 0.20D,
                    0.30D, 0.03D);
        }
        BranchingParticleUtil.damageArea(level, caster, impact, params.getFloat("collisionRadius", 1.5F),
                params.getFloat("cannonDamage", 6F), params.getString("school", "irons_spellbooks:ender"));
        // The last index hands off to the ram instead of firing another cannon; with count 1 this
        // happens on the first call. The defaults give five 3-tick gaps and an 8-tick wait, so the
        // ram comes 5 × 3 + 8 = 23 ticks after the first shot.
        if (index >= count - 1) {
            DelayedTaskScheduler.schedule(() -> ram(level, caster, params, shipCenter, target, cannon),
                    Math.max(1, params.getInt("ramDelayTicks", 8)));
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> fireCannon(level, caster, params, shipCenter, side, target, cannon, index + 1),
                Math.max(1, params.getInt("cannonDelayTicks", 3)));
    }

    private void ram(final ServerLevel level, final LivingEntity caster, final ParamValues params, final Vec3 shipCenter,
            final Vec3 target,
            final ParticleOptions cannon) {
        if (!caster.m_6084_())
            return;
        if (cannon != null)
            BranchingParticleUtil.drawPath(level, cannon, t -> shipCenter.m_165921_(target, t), 30);
        final float r = params.getFloat("ramCollisionRadius", 3.5F);
        // The hit box extends ramCollisionRadius on each horizontal side and runs from 2 below to
        // 3 above the target point. It takes any LivingEntity except the caster that passes
        // m_6084_.
        final List<LivingEntity> hits = level.m_6443_(
                LivingEntity.class,
                new AABB(target.f_82479_ - r, target.f_82480_ - 2D, target.f_82481_ - r, target.f_82479_ + r,
                        target.f_82480_ + 3D, target.f_82481_ + r),
                e -> e != caster && e.m_6084_());
        for (final LivingEntity e : hits) {
            // Each entity in the box takes ramDamage once through applyDamage, whereas the cannons
            // use damageArea with collisionRadius.
            SpellMakerUtil.applyDamage(level, caster, caster, e, params.getFloat("ramDamage", 24F),
                    params.getString("school", "irons_spellbooks:ender"), false, 0, 0);
        }
    }
}
