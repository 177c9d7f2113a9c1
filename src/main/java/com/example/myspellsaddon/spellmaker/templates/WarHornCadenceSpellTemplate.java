/*
 * Drives the channel by one method, tick, that reschedules itself every tick and receives all its
 * state as arguments: the horn prop, the beat count, the elapsed ticks and the channel length.
 * cast spawns the horn prop above the caster and starts tick at zero, so the first blast fires on
 * the cast tick itself. Each tick moves the horn to follow the caster, fires blast whenever the
 * elapsed tick count is a multiple of the beat interval, and ends the chain and removes the horn
 * once DrawnSpellUtil.finished reports true. blast reads the beat count to set both the Strength
 * level and which horn sound plays.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * War Horn Cadence — a channelled spell (crouch to stop, or it ends when the channel time
 * runs out). At a fixed interval it fires a blast from the caster's own position — every
 * blast, all allies (see {@link DrawnSpellUtil#alliesNear}) in radius gain Strength that
 * rises one level per blast (capped at {@code maxStrength}) for a flat duration, while
 * every enemy is pushed horizontally away from the caster and given Weakness. A horn
 * visual floats above the caster, and each blast plays a goat horn sound.
 */
public class WarHornCadenceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "war_horn_cadence"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "War Horn Cadence"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:goat_horn", "Horn Visual"),
            ParamDef.particleParam("particle", "minecraft:sonic_boom", "Blast Particle"),
            ParamDef.intParam("channelTicks", 160, "Channel Duration (ticks, crouch to stop)"),
            ParamDef.intParam("beatIntervalTicks", 40, "Ticks Between Blasts"),
            ParamDef.floatParam("radius", 10.0f, "Radius"),
            ParamDef.intParam("maxStrength", 2, "Max Strength Level for Allies (0 = I)"),
            ParamDef.intParam("buffDurationTicks", 200, "Ally Buff Duration (ticks)"),
            ParamDef.floatParam("enemyPush", 0.8f, "Enemy Shove Strength"),
            ParamDef.intParam("weaknessTicks", 100, "Enemy Weakness Duration (ticks)")
        ));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:note"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The 1-tick floor keeps a zero or negative setting from ending the channel before it
        // starts.
        int channelTicks = Math.max(1, p.getInt("channelTicks", 160));
        SpellVisualProp horn = SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0, 2.8, 0),
            p, "mainVisual", "minecraft:goat_horn", channelTicks + 10);
        // Starting with zero beats and zero elapsed ticks makes the test in tick fire a blast
        // immediately.
        tick(level, caster, p, horn, 0, 0, channelTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p,
                      SpellVisualProp horn, int beatsFired, int ticksElapsed, int channelTicks) {
        // The horn is removed here as well as having its own timer argument, so it disappears as
        // soon as the channel ends early.
        if (DrawnSpellUtil.finished(caster, ticksElapsed, channelTicks)) {
            horn.m_146870_();
            return;
        }
        // Re-placed every tick at the same 2.8-block offset so the horn stays above a moving
        // caster.
        horn.place(caster.m_20182_().m_82520_(0, 2.8, 0), caster.m_20154_());

        int newBeats = beatsFired;
        int beatInterval = Math.max(1, p.getInt("beatIntervalTicks", 40));
        // With the defaults of a 40-tick interval and a 160-tick channel, blasts fire at ticks 0,
        // 40, 80 and 120; whether tick 160 fires depends on when finished returns true.
        if (ticksElapsed % beatInterval == 0) {
            blast(level, caster, p, beatsFired);
            newBeats = beatsFired + 1;
        }

        final int finalNewBeats = newBeats;
        DelayedTaskScheduler.schedule(() ->
            tick(level, caster, p, horn, finalNewBeats, ticksElapsed + 1, channelTicks), 1);
    }

    private void blast(ServerLevel level, LivingEntity caster, ParamValues p, int beatsFired) {
        Vec3 origin = caster.m_20182_();
        float radius = p.getFloat("radius", 10.0f);
        // Strength climbs one level per beat fired, clamped to the configured ceiling.
        int strengthLevel = Math.min(beatsFired, Math.max(0, p.getInt("maxStrength", 2)));
        int buffDuration = Math.max(1, p.getInt("buffDurationTicks", 200));

        for (LivingEntity ally : DrawnSpellUtil.alliesNear(level, caster, origin, radius)) {
            // Re-applied at every beat with a flat duration, so an ally who stays in range keeps
            // the buff and picks up the higher level.
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19600_, buffDuration, strengthLevel, false, true));
        }

        float push = p.getFloat("enemyPush", 0.8f);
        int weaknessTicks = Math.max(0, p.getInt("weaknessTicks", 100));
        for (LivingEntity enemy : DrawnSpellUtil.enemiesNear(level, caster, origin, radius)) {
            Vec3 away = enemy.m_20182_().m_82546_(origin);
            // An enemy standing directly above or below the caster has no horizontal offset to
            // normalise, so it is not shoved but still gets Weakness.
            if (away.m_165925_() > 0.0001) {
                Vec3 horizontal = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
                Vec3 shove = horizontal.m_82490_(push);
                // The upward 0.3 is fixed and does not scale with enemyPush, so the lift stays the
                // same while the horizontal shove varies.
                enemy.m_5997_(shove.f_82479_, 0.3, shove.f_82481_);
                enemy.f_19864_ = true;
            }
            if (weaknessTicks > 0) {
                // Weakness is always level I; setting weaknessTicks to 0 or below turns it off
                // entirely.
                enemy.m_7292_(new MobEffectInstance(MobEffects.f_19613_, weaknessTicks, 0));
            }
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:sonic_boom"));
        if (particle != null) {
            SpellParticles.send(level, particle,
                origin.f_82479_, origin.f_82480_ + 1.5, origin.f_82481_, 1, 0, 0, 0, 0);
        }
        // The ring is drawn at the blast radius, so players can see the area the effects reached.
        SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123796_, origin, radius, 32);

        // Goat horn sounds are numbered 0 to 7; cycle through them by beat.
        String note = "minecraft:item.goat_horn.sound." + Math.min(7, beatsFired % 8);
        SpellMakerUtil.playSoundId(level, origin, note, 2.0f, 1.0f);
    }
}
