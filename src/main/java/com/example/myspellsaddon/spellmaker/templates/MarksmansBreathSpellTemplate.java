/*
 * Implements a charged-shot spell that runs a loop of one tick at a time. cast runs tick at once,
 * and each tick call schedules the next one through DelayedTaskScheduler with a delay of 1. The
 * loop carries the charge, the tick count and the previous position and rotation as arguments, so
 * the template instance holds no per-cast state. On each pass, tick compares the caster against
 * that snapshot. It raises or drains the charge and shows feedback. When the release condition
 * holds, it hands the charge fraction to fire, which resolves one line shot against every entity
 * in its path.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Marksman's Breath — a charged shot. Holding still (no movement, barely any turning) builds
 * charge up to {@code fullChargeTicks}; moving drains it. Crouching after a short grace period,
 * or running out of {@code maxTicks}, fires the shot.
 *
 * <p>The charge fraction scales the shot's damage between {@code minDamage} and
 * {@code maxDamage}.
 */
public class MarksmansBreathSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "marksmans_breath"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public String displayName() { return "Marksman's Breath (Stand Still to Charge)"; }

    @Override
    public List<ParamDef> params() {
        // The list starts as an ArrayList copy because List.of is immutable and the shared
        // parameter groups are appended afterwards.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:arrow", "Bullet Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("maxTicks", 100, "Max Aiming Time (ticks, crouch to fire)"),
                ParamDef.intParam("fullChargeTicks", 60, "Still Ticks for Full Charge"),
                ParamDef.floatParam("range", 64.0f, "Range"),
                ParamDef.floatParam("minDamage", 3.0f, "Damage at No Charge"),
                ParamDef.floatParam("maxDamage", 30.0f, "Damage at Full Charge"),
                ParamDef.floatParam("width", 0.4f, "Shot Width")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell override reports that it handled the cast, none of the charging logic
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The caster's current position and rotation seed the snapshot, and the first tick runs at
        // once. That first tick measures almost no change, so it counts as still. maxTicks is
        // clamped to at least 1 and stays fixed for the whole cast.
        tick(level, caster, params, caster.m_20182_(), caster.m_146908_(), caster.m_146909_(), 0, 0,
                Math.max(1, params.getInt("maxTicks", 100)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 lastPos, float lastYaw, float lastPitch, double charge, int idleTicks, int maxTicks) {
        // If this check fails, the loop ends without firing and nothing is rescheduled.
        if (!caster.m_6084_()) return;
        // The clamp to at least 1 keeps the divisions below from dividing by zero. The value is
        // re-read from params on every tick.
        double fullChargeTicks = Math.max(1, params.getInt("fullChargeTicks", 60));
        // Time running out, or crouching after the first few ticks, releases the shot.
        if (idleTicks >= maxTicks || (idleTicks > 6 && caster.m_6144_())) {
            // Fire uses the charge carried in from the previous tick, and the cap in newCharge
            // keeps the fraction within 0 to 1. For example, 30 of 60 ticks gives 0.5.
            fire(level, caster, params, charge / fullChargeTicks);
            return;
        }
        double moved = caster.m_20182_().m_82554_(lastPos);
        double turned = Math.abs(Mth.m_14177_(caster.m_146908_() - lastYaw)) + Math.abs(caster.m_146909_() - lastPitch);
        // Still means the caster moved less than 0.02 blocks and the yaw change plus the pitch
        // change is below 1.5 since the last tick.
        boolean still = moved < 0.02 && turned < 1.5;
        // A still tick adds 1, up to fullChargeTicks. A moving tick removes 3, down to 0, so one
        // tick of moving cancels three ticks of standing still.
        double newCharge = still ? Math.min(fullChargeTicks, charge + 1) : Math.max(0, charge - 3);
        double frac = newCharge / fullChargeTicks;
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 64.0f));
        // A ring is drawn every third tick at the aim point. Its radius is 2.0 - 1.7 * frac, so it
        // shrinks from 2.0 at no charge to 0.3 at full charge, and the particle type changes at
        // full charge.
        if (idleTicks % 3 == 0) {
            SpellMakerUtil.spawnParticleRing(level, frac >= 1.0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_, aim, 2.0 - 1.7 * frac, 12);
        }
        // Only players get the status text, every 10 ticks. The percentage is truncated, so 0.999
        // shows as 99%.
        if (caster instanceof Player player && idleTicks % 10 == 0) {
            player.m_5661_(Component.m_237113_((still ? "Steady... " : "Hold still! ") + (int) (frac * 100) + "%  (crouch to fire)"), true);
        }
        // The sound plays only on the tick the charge first reaches full, because the previous
        // charge was still below the cap. If the charge drains and refills, it plays again.
        if (frac >= 1.0 && charge < fullChargeTicks) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.note_block.pling", 1.0f, 2.0f);
        }
        // The snapshot is taken after this tick's checks, so the next tick measures movement over
        // exactly one tick.
        Vec3 expected = caster.m_20182_(); float expectedYaw = caster.m_146908_(); float expectedPitch = caster.m_146909_();
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, expected, expectedYaw, expectedPitch, newCharge, idleTicks + 1, maxTicks), 1);
    }

    /**
     * The charge argument here is already the fraction from 0 to 1, not a tick count.
     */
    private void fire(ServerLevel level, LivingEntity caster, ParamValues params, double charge) {
        Vec3 eye = caster.m_146892_();
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 64.0f));
        // Damage is interpolated linearly between minDamage and maxDamage. With the defaults and a
        // fraction of 0.5, it is 3 + 27 * 0.5 = 16.5.
        float damage = (float) (params.getFloat("minDamage", 3) + (params.getFloat("maxDamage", 30) - params.getFloat("minDamage", 3)) * charge);
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        var bullet = SpellVisualProp.spawn(level, origin, params, "mainVisual", "minecraft:arrow", 20);
        // The travel time is the distance divided by 6, floored, with a minimum of 2. A 30-block
        // shot takes 5.
        SpellFx.travel(level, bullet, origin, aim, Math.max(2, (int) (origin.m_82554_(aim) / 6)), null, null);
        SpellMakerUtil.spawnParticleLine(level, charge >= 1.0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123797_, origin, aim, 24);
        // Hits are found along a line from eye to aim, while the visuals start from castOrigin, so
        // the two paths can differ slightly.
        for (LivingEntity target : SpellFx.line(level, caster, eye, aim, params.getFloat("width", 0.4f))) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, params.getString("school", "irons_spellbooks:evocation"), params);
        }
        SpellMakerUtil.playSoundId(level, eye, charge >= 1.0 ? "minecraft:item.crossbow.shoot" : "minecraft:entity.arrow.shoot", 1.2f, charge >= 1.0 ? 0.6f : 1.2f);
    }
}
