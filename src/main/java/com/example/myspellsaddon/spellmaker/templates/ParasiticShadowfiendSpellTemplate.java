/*
 * Picks a living creature near where the caster aims, damages it over time, and ends the effect
 * with a burst of summoned allies. cast finds the host and starts infectTick, which reschedules
 * itself every tick. Each tick it shows particles, applies damage once per second, and records the
 * host's position. The burst fires on the first tick the host is no longer alive or the duration
 * has run out, at the host's current or last recorded position. If the caster stops being alive,
 * the chain ends with no burst.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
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

/** Parasitic Shadowfiend — infect a creature; fiends burst out when it dies or the infection ends. */
public class ParasiticShadowfiendSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "parasitic_shadowfiend"; }

    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }

    @Override public String displayName() { return "Parasitic Shadowfiend"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:squid_ink", "Parasite Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
            ParamDef.floatParam("range", 18.0f, "Max Targeting Range"),
            ParamDef.floatParam("searchRadius", 6.0f, "Radius Around the Aimed Point to Find the Host"),
            ParamDef.intParam("durationTicks", 160, "Parasite Duration (ticks)"),
            ParamDef.floatParam("damagePerSecond", 2.0f, "Parasite Damage Per Second"),
            new ParamDef("fiendEntity", ParamType.ENTITY, "minecraft:vex", "Fiend Entity"),
            ParamDef.intParam("fiendCount", 2, "Fiends That Burst Out"),
            ParamDef.intParam("fiendDurationSeconds", 15, "Fiend Lifetime (seconds)"),
            ParamDef.floatParam("fiendMeleeDamage", 4.0f, "Fiend Melee Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 18.0f));
        // The host is the nearest living entity within searchRadius of the aim point; if none is
        // found, the cast does nothing.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, aim,
            p.getFloat("searchRadius", 6.0f), caster);
        if (target == null) return;
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.silverfish.ambient", 1.2f, 0.6f);
        // The host's current position seeds lastSeenPos, so a host that is gone on the first tick
        // still has a burst point.
        infectTick(level, caster, p, target, target.m_20182_(), 0,
            Math.max(1, p.getInt("durationTicks", 160)));
    }

    private void infectTick(ServerLevel level, LivingEntity caster, ParamValues p,
                            LivingEntity t, Vec3 lastSeenPos, int elapsed, int duration) {
        // This check runs before the burst branch, so a dead caster cancels both further damage
        // and the fiend spawn.
        if (!caster.m_6084_()) return;
        if (!t.m_6084_() || elapsed >= duration) {
            // Burst fiendCount allies at the target's position (or last known position).
            Vec3 burstPos = t.m_6084_() ? t.m_20182_() : lastSeenPos;
            // Negative counts clamp to 0, which spawns no fiends but still plays the particles and
            // sound.
            int count = Math.max(0, p.getInt("fiendCount", 2));
            for (int i = 0; i < count; i++) {
                // Each fiend gets a random horizontal offset in [-0.75, 0.75) on each axis, from
                // (nextDouble - 0.5) * 1.5, and is raised 0.5 blocks.
                Vec3 off = new Vec3((level.f_46441_.m_188500_() - 0.5) * 1.5, 0.5,
                    (level.f_46441_.m_188500_() - 0.5) * 1.5);
                SummonSpellTemplate.spawnAlly(level, caster,
                    p.getResourceLocation("fiendEntity", "minecraft:vex"),
                    burstPos.m_82549_(off),
                    p.getInt("fiendDurationSeconds", 15),
                    p.getFloat("fiendMeleeDamage", 4.0f),
                    p.getString("school", "irons_spellbooks:eldritch"));
            }
            ParticleOptions part = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:squid_ink"));
            if (part != null) {
                SpellMakerUtil.sendParticleBurst(level, burstPos.f_82479_, burstPos.f_82480_ + 1.0, burstPos.f_82481_, p, part);
            }
            SpellMakerUtil.playSoundId(level, burstPos, "minecraft:entity.vex.charge", 1.2f, 0.8f);
            return;
        }
        ParticleOptions part = SpellMakerUtil.resolveParticle(
            p.getResourceLocation("particle", "minecraft:squid_ink"));
        if (part != null && elapsed % 4 == 0) {
            SpellParticles.send(level, part, t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.6, t.m_20189_(),
                2, 0.2, 0.3, 0.2, 0);
        }
        // DoT damage each second
        if (elapsed > 0 && elapsed % 20 == 0) {
            SpellMakerUtil.applyDamage(level, caster, caster, t,
                p.getFloat("damagePerSecond", 2.0f),
                p.getString("school", "irons_spellbooks:eldritch"), p);
        }
        // Captured on every tick so the next call knows this position if the host dies before
        // then.
        Vec3 myLast = t.m_20182_();
        DelayedTaskScheduler.schedule(() -> infectTick(level, caster, p, t, myLast, elapsed + 1, duration), 1);
    }
}
