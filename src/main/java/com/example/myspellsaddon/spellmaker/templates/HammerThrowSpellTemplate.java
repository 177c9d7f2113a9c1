/*
 * Grabs one enemy near the aim point, carries it in a circle around the caster one tick at a time,
 * then flings it along the caster's look and watches for its landing. cast picks the victim and
 * the spin timing. swing reschedules itself every tick through DelayedTaskScheduler until tick
 * reaches total, release sets the throw velocity, and watchLanding polls each tick until contact
 * or timeout, then deals landing damage and an explosion. The chain prop and the per-enemy hit map
 * created in cast are passed through every swing call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * HULK grab-and-launch: grabs the enemy nearest the aim point, SPINS IT around the caster pulsing
 * damage to every enemy it passes, then throws it along the aim. It takes landing damage and
 * splashes an explosion once it touches the ground or a wall, or after 60 ticks at the latest.
 * Fewer ticks per spin = faster swinging.
 */
public class HammerThrowSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "hammer_throw";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Hammer Throw";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new java.util.ArrayList<>(List.of(ParamDef.itemParam("mainVisual", "minecraft:chain", "Grip Visual"), ParamDef.particleParam("particle", "minecraft:sweep_attack", "Swing Particle"), ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"), ParamDef.floatParam("grabRange", 8F, "Grab Range"), ParamDef.intParam("spins", 2, "Spins"), ParamDef.floatParam("swingRadius", 2.8F, "Swing Radius"), ParamDef.intParam("ticksPerSpin", 14, "Ticks per Spin"), ParamDef.floatParam("swingDamage", 5F, "Damage to Enemies Hit by the Swing"), ParamDef.floatParam("throwSpeed", 1.8F, "Throw Speed"), ParamDef.floatParam("landDamage", 9F, "Landing Damage"), ParamDef.floatParam("landRadius", 2.5F, "Landing Splash Radius")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params))
            return;
        float range = params.getFloat("grabRange", 8F);
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, range);
        // Candidates are enemies within 4 of the aim point that are also no more than grabRange +
        // 1 from the caster. The one closest to the aim point is taken, and if there is none the
        // cast does nothing.
        LivingEntity victim = DrawnSpellUtil.enemiesNear(level, caster, aim, 4.0).stream().filter(e -> e.m_20270_(caster) <= range + 1F).min(java.util.Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (victim == null)
            return;
        // spins is clamped to 1..6 and ticksPerSpin is floored at 6. With the defaults, total is 2
        // * 14 = 28 ticks, and the chain's lifetime of total + 10 = 38 outlasts the swing.
        int spins = Math.max(1, Math.min(6, params.getInt("spins", 2)));
        int ticksPerSpin = Math.max(6, params.getInt("ticksPerSpin", 14));
        int total = spins * ticksPerSpin;
        com.example.myspellsaddon.entity.SpellVisualProp chain = com.example.myspellsaddon.entity.SpellVisualProp.spawn(level, caster.m_20182_(), params, "mainVisual", "minecraft:chain", total + 10);
        // The starting angle is the victim's current bearing from the caster, measured with the
        // same X/Z convention swing uses (cos on X, sin on Z), so the first step puts it where it
        // already stands horizontally.
        double startAngle = Math.atan2(victim.m_20189_() - caster.m_20189_(), victim.m_20185_() - caster.m_20185_());
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.player.attack.strong", 1.0F, 0.6F);
        swing(level, caster, params, chain, victim, startAngle, 0, total, ticksPerSpin, new java.util.HashMap<>());
    }

    private void swing(ServerLevel level, LivingEntity caster, ParamValues params, com.example.myspellsaddon.entity.SpellVisualProp chain, LivingEntity victim, double angle, int tick, int total, int ticksPerSpin, java.util.Map<java.util.UUID, Integer> hitSpin) {
        // If either the caster or the victim dies mid-swing, only the chain is removed; no throw
        // and no landing follow.
        if (!caster.m_6084_() || !victim.m_6084_()) {
            chain.m_146870_();
            return;
        }
        // The radius is floored at 1.5 whatever swingRadius says.
        double radius = Math.max(1.5F, params.getFloat("swingRadius", 2.8F));
        // The angle advances 2π / ticksPerSpin per tick, so one full turn takes ticksPerSpin
        // ticks; with 14 that is about 0.449 radians per tick.
        double a = angle + (tick * (Math.PI * 2 / ticksPerSpin));
        Vec3 origin = caster.m_20182_();
        Vec3 vPos = origin.m_82520_(Math.cos(a) * radius, 0.6, Math.sin(a) * radius);
        victim.m_6021_(vPos.f_82479_, vPos.f_82480_, vPos.f_82481_);
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0;
        chain.place(origin.m_82520_(0, 1, 0).m_165921_(vPos.m_82520_(0, victim.m_20206_() * 0.5, 0), 0.5), vPos.m_82546_(origin));
        String school = params.getString("school", "irons_spellbooks:evocation");
        // Spin index with the defaults: ticks 0-13 are spin 0 and ticks 14-27 are spin 1, while
        // the final tick 28 counts as spin 2.
        int spin = tick / ticksPerSpin;
        // Swing hitbox: entities passing near the swung mob take pulsing damage - once per spin each.
        for (LivingEntity other : DrawnSpellUtil.enemiesNear(level, caster, vPos.m_82520_(0, victim.m_20206_() * 0.5, 0), 1.5)) {
            // hitSpin stores the last spin in which each enemy was struck, with -1 when absent. An
            // enemy is therefore hit at most once per spin even while it stays inside the 1.5
            // hitbox for several ticks, and the victim itself is excluded.
            if (other != victim && hitSpin.getOrDefault(other.m_20148_(), -1) != spin) {
                hitSpin.put(other.m_20148_(), spin);
                other.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, other, params.getFloat("swingDamage", 5F), school, params);
                // Bystanders are shoved outward from the caster with 1.2 times the X and Z of the
                // unit direction and 0.4 upward.
                Vec3 shove = other.m_20182_().m_82546_(origin).m_82541_();
                other.m_5997_(shove.f_82479_ * 1.2, 0.4, shove.f_82481_ * 1.2);
                other.f_19864_ = true;
            }
        }
        if (tick % 3 == 0)
            com.example.myspellsaddon.spellmaker.SpellParticles.send(level, SpellFx.particle(params, "particle", "minecraft:sweep_attack", net.minecraft.core.particles.ParticleTypes.f_123766_), vPos.f_82479_, vPos.f_82480_ + 0.5, vPos.f_82481_, 1, 0, 0, 0, 0);
        // A sweep sound marks the start of each spin, with pitch rising 0.2 per spin: 0.6, 0.8 and
        // 1.0 at ticks 0, 14 and 28 with the defaults.
        if (tick % ticksPerSpin == 0)
            SpellMakerUtil.playSoundId(level, vPos, "minecraft:entity.player.attack.sweep", 1.0F, 0.6F + spin * 0.2F);
        // Once tick reaches total, the chain is removed and the victim thrown. Until then, swing
        // reruns one tick later with the same start angle and hit map.
        if (tick >= total) {
            chain.m_146870_();
            release(level, caster, params, victim);
            return;
        }
        DelayedTaskScheduler.schedule(() -> swing(level, caster, params, chain, victim, angle, tick + 1, total, ticksPerSpin, hitSpin), 1);
    }

    private void release(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity victim) {
        Vec3 look = caster.m_20154_();
        // Throw speed is floored at 0.5 and the vertical part at 0.35, so a level or downward look
        // still launches the victim upward.
        double speed = Math.max(0.5, params.getFloat("throwSpeed", 1.8F));
        victim.m_20334_(look.f_82479_ * speed, Math.max(0.35, look.f_82480_ * speed + 0.35), look.f_82481_ * speed);
        victim.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, victim.m_20182_(), "minecraft:entity.player.attack.knockback", 1.2F, 0.7F);
        watchLanding(level, caster, params, victim, 0);
    }

    /** Lands when, after the first 3 ticks, it touches the ground or hits a wall - or after 60 ticks at the latest. */
    private void watchLanding(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity victim, int tick) {
        // If the victim dies in flight, polling stops and there is no landing damage or explosion.
        if (!victim.m_6084_())
            return;
        boolean landedToo = victim.m_20096_() || victim.f_19862_;
        // Contact is ignored for ticks 0-3, so the launch position does not count as a landing.
        // Polling continues while tick is at most 60, so without contact the landing fires at tick
        // 61.
        if ((tick <= 3 || !landedToo) && tick <= 60) {
            DelayedTaskScheduler.schedule(() -> watchLanding(level, caster, params, victim, tick + 1), 1);
            return;
        }
        Vec3 land = victim.m_20182_();
        victim.f_19802_ = 0;
        String school = params.getString("school", "irons_spellbooks:evocation");
        SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("landDamage", 9F), school, params);
        // The splash is centred on the victim's landing position. It deals half the landing damage
        // (4.5 with the default 9) over landRadius floored at 1.
        SpellFx.explode(level, caster, params, land, Math.max(1F, params.getFloat("landRadius", 2.5F)), params.getFloat("landDamage", 9F) * 0.5F, school, 0.6);
    }
}
