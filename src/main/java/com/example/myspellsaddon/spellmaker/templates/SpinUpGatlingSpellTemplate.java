package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A hold-to-cast gatling using {@link CastType#CONTINUOUS}. Each cast reads the hold pulse count
 * from {@link HoldTracker} to ramp up, firing more shots per pulse the longer the hold.
 */
public class SpinUpGatlingSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "spin_up_gatling";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Spin-Up Gatling (Hold)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        // The hold is capped at 300 ticks.
        return 300;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:blaze_rod", "Muzzle Flash Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Tracer Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 30.0f, "Range"),
                ParamDef.intParam("maxShotsPerPulse", 6, "Max Shots per Pulse (fully spun up)"),
                ParamDef.floatParam("damage", 2.0f, "Damage per Shot"),
                ParamDef.floatParam("spread", 0.04f, "Spread")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The pulse count grows the longer the hold lasts and drives both the shot count and the
        // spin-up sound.
        int ticks = HoldTracker.pulse(caster, id(), 15, null);
        // The longer you hold, the more shots fire per pulse (capped at maxShotsPerPulse).
        int maxShots = Math.max(1, p.getInt("maxShotsPerPulse", 6));
        // Early pulses fire fewer shots. With defaults, pulse 1 fires 1 shot and pulse 6 onward
        // fires 6.
        int shots = Math.min(maxShots, ticks);
        // Stagger the shots over the next 10 ticks instead of firing them all at once.
        for (int i = 0; i < shots; i++) {
            final int idx = i;
            // Delays spread evenly across 0..9 ticks. For 6 shots, integer division gives 0, 1, 3,
            // 5, 6, 8. shots is at least 1 here, so the division is never by zero.
            DelayedTaskScheduler.schedule(() -> shoot(level, caster, p), (idx * 10) / shots);
        }
        // The rising-pitch spin-up sound plays only on the first three pulses: 1.1, 1.4 and 1.7.
        if (ticks <= 3) SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.piston.extend", 0.5f, 0.8f + ticks * 0.3f);
    }

    /**
     * One shot: a jittered ray from the eye, cut short at the first solid block, that damages only
     * the nearest entity on it.
     */
    private void shoot(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (!caster.m_6084_()) return;
        double spread = p.getFloat("spread", 0.04f);
        // Each axis is offset by up to plus or minus spread before renormalising, so the default
        // 0.04 gives a cone of about 0.04 radians.
        Vec3 dir = caster.m_20154_()
                .m_82520_((level.f_46441_.m_188500_() - 0.5) * spread * 2, (level.f_46441_.m_188500_() - 0.5) * spread * 2,
                        (level.f_46441_.m_188500_() - 0.5) * spread * 2).m_82541_();
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(dir.m_82490_(p.getFloat("range", 30.0f)));
        HitResult block = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The entity search below uses this shortened end, so targets behind a wall are not hit.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();

        // The entity along the shot line closest to the eye takes the hit.
        LivingEntity hit = SpellFx.line(level, caster, eye, end, 0.3).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(eye))).orElse(null);
        // Tracer ends at the struck target's centre-mass; a miss stops at the block/trace end.
        Vec3 tracerEnd = hit != null
                ? hit.m_20182_().m_82520_(0, hit.m_20206_() * 0.5, 0) : end;

        // Muzzle flash prop just ahead of the cast origin.
        SpellVisualProp.spawn(level,
                SpellMakerUtil.castOrigin(caster).m_82549_(dir).m_82492_(0, 0.3, 0),
                p, "mainVisual", "minecraft:blaze_rod", 2);
        SpellMakerUtil.spawnParticleLine(level,
                SpellFx.particle(p, "particle", "minecraft:crit", ParticleTypes.f_123797_), eye.m_82549_(dir), tracerEnd, 6);
        if (hit != null) {
            // Without this reset, staggered shots landing within the invulnerability window after
            // a hit would deal little or no damage.
            hit.f_19802_ = 0; // bypass i-frames so a machine gun can actually do damage
            SpellMakerUtil.applyDamage(level, caster, caster, hit, p.getFloat("damage", 2.0f),
                    p.getString("school", "irons_spellbooks:evocation"), p);
        }
        SpellMakerUtil.playSoundId(level, eye, "minecraft:block.dispenser.launch", 0.4f, 1.8f);
    }

}
