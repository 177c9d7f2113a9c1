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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Bell Trap - template-library entry (control). A bell drops from the sky onto
 * the enemy nearest the aim point, dealing a burst, then TRAPS it - the target
 * is held in place while the bell rings repeatedly for the trap duration.
 * Any other nearby enemy caught by the tolling is also hit and knocked back.
 * Enemy-only; the trapped target's i-frames are cleared so a multi-ring trap
 * can tick its damage.
 */
public class BellTrapSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bell_trap"; }
    @Override public String displayName() { return "Bell Trap"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:bell", "Bell Visual"),
                ParamDef.particleParam("particle", "minecraft:note", "Toll Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 28f, "Target Range"),
                ParamDef.intParam("durationTicks", 100, "Trap Duration (ticks)"),
                ParamDef.intParam("ringInterval", 20, "Ticks Between Tolls"),
                ParamDef.floatParam("ringDamage", 4f, "Damage per Toll (trapped)"),
                ParamDef.floatParam("tollRadius", 6f, "Toll Radius"),
                ParamDef.floatParam("tollDamage", 2f, "Toll Damage (others)"),
                ParamDef.floatParam("dropDamage", 6f, "Drop Damage")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:note"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 28f));
        // Only enemies within 6 blocks of the aim point count; if none are there, the cast does
        // nothing.
        LivingEntity t = DrawnSpellUtil.enemiesNear(level, caster, aimPoint, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aimPoint))).orElse(null);
        if (t == null) return;
        Vec3 tp = t.m_20182_();
        // The trap is held for at least 20 ticks. The bell prop lives 30 ticks longer so the
        // 8-step drop and the hold both finish before it expires.
        int dur = Math.max(20, v.getInt("durationTicks", 100));
        SpellVisualProp bell = SpellVisualProp.spawn(level, tp.m_82520_(0, 10, 0), v, "mainVisual", "minecraft:bell", dur + 30);
        SpellFx.travel(level, null, tp.m_82520_(0, 10, 0), tp.m_82520_(0, 0.3, 0), 8,
                (pos, step) -> bell.place(pos, null),
                land -> {
                    bell.place(land, null);
                    // The target can die while the bell falls; the hold still starts and ends on
                    // its first tick because the target is no longer alive.
                    if (t.m_6084_()) {
                        // Initial drop damage - clear i-frames so the drop lands.
                        t.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("dropDamage", 6f),
                                v.getString("school", "irons_spellbooks:holy"), v);
                    }
                    SpellMakerUtil.playSoundId(level, land, "minecraft:block.anvil.land", 1.2f, 0.5f);
                    hold(level, caster, v, bell, t, tp, 0, dur);
                });
    }

    /** Holds the trapped target in place, tolling on a metronome until the trap ends. */
    private void hold(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp bell,
                      LivingEntity t, Vec3 anchor, int tick, int max) {
        // The check uses tick > max, so the hold runs max + 1 ticks, from 0 to max inclusive.
        if (!bell.m_6084_() || tick > max || !t.m_6084_()) { bell.m_146870_(); return; }
        // The target is teleported back only once it drifts more than 0.2 blocks (0.04 squared),
        // which avoids a teleport every tick.
        if (t.m_20182_().m_82557_(anchor) > 0.04) t.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        // Velocity is zeroed every tick so knockback or movement input cannot carry the target off
        // the anchor between teleports.
        t.m_20256_(Vec3.f_82478_);
        t.f_19864_ = true;

        // At least 5 ticks pass between tolls. With the default of 20 and a 100-tick trap, tolls
        // land on ticks 0, 20, ... 100, six in total.
        int interval = Math.max(5, v.getInt("ringInterval", 20));
        // Tiny pendulum swing between tolls.
        double swing = Math.sin((tick % interval) * 0.6) * Math.max(0, 1.0 - (tick % interval) / 8.0) * 0.3;
        bell.place(anchor.m_82520_(swing, 0.3, 0), new Vec3(swing, 1, 0));

        if (tick % interval == 0) toll(level, caster, v, t, anchor);
        DelayedTaskScheduler.schedule(() -> hold(level, caster, v, bell, t, anchor, tick + 1, max), 1);
    }

    private void toll(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity trapped, Vec3 center) {
        String school = v.getString("school", "irons_spellbooks:holy");
        // Ring damage on the trapped target - i-frames cleared so each toll lands.
        trapped.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, trapped, v.getFloat("ringDamage", 4f), school, v);
        // The effect lasts 80 ticks and is reapplied on each toll, so with the default 20-tick
        // interval it never lapses during the trap.
        trapped.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 80, 0), caster);

        // Others in the toll radius are hit too - slowed and knocked back.
        float radius = Math.max(1f, v.getFloat("tollRadius", 6f));
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            if (e == trapped) continue;
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("tollDamage", 2f), school, v);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), caster);
            Vec3 push = e.m_20182_().m_82546_(center);
            // An enemy standing exactly on the center has no push direction; it is still damaged
            // and slowed but not knocked back.
            if (push.m_165925_() > 0.0001) {
                Vec3 horiz = new Vec3(push.f_82479_, 0, push.f_82481_).m_82541_().m_82490_(0.6);
                e.m_5997_(horiz.f_82479_, 0.15, horiz.f_82481_);
                e.f_19864_ = true;
            }
        }

        // Toll visuals: a particle ring, a burst above the bell and the bell sound.
        ParticleOptions pOpt = SpellFx.particle(v, "particle", "minecraft:note", ParticleTypes.f_123758_);
        SpellMakerUtil.spawnParticleRing(level, pOpt, center.m_82520_(0, 0.5, 0), radius, 28);
        SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, v, pOpt);
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.bell.use", 2f, 0.7f);
    }
}
