package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Lobs a visible shell that arcs up then down toward the aim point. Instead of
 * detonating on the ground, it air-bursts into bomblets: as soon as it hits
 * something or lands, or, failing that, once {@code apexFraction} of its flight
 * time has passed.
 *
 * <p>The shell's flight time and arc come from {@code flightTicks} and
 * {@code arcHeight} alone, ignoring {@code apexFraction}. That parameter only
 * decides how far along the arc the timed air-burst happens.
 */
public class MortarClusterSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on the shell's flight time in ticks, applied after flightTicks is raised to at least 2,
     * so the timed air-burst and the arc maths never work with a divisor below 2 or above 100.
     */
    private static final int MAX_FLIGHT_TICKS = 100;
    /**
     * A hard cap on how many bomblets one shell can spawn, no matter the
     * {@code bombletCount} setting.
     */
    private static final int MAX_BOMBLETS = 10;

    @Override public String id() {
        return "mortar_cluster";
    }

    @Override public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override public String displayName() {
        return "Mortar Cluster";
    }

    @Override public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("shellBlockVisual", "minecraft:tnt", "Shell Block Visual"),
            ParamDef.itemParam("bombletBlockVisual", "minecraft:cobblestone", "Bomblet Block Visual"),
            ParamDef.particleParam("shellTrailParticle", "minecraft:smoke", "Shell Trail Particle"),
            ParamDef.particleParam("airburstParticle", "minecraft:cloud", "Air-Burst Particle"),
            ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Bomblet Explosion Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("range", 24.0f, "Targeting Range"),
            ParamDef.intParam("flightTicks", 30, "Intended Total Flight Time to the Aim Point (capped at 100)"),
            ParamDef.floatParam("arcHeight", 4.0f, "Arc Height"),
            ParamDef.floatParam("apexFraction", 0.5f, "Fraction of Flight Time Before Air-Bursting (0.0-1.0, 0.5 is roughly the true apex)"),
            ParamDef.intParam("bombletCount", 6, "Bomblets Released on Air-Burst (capped at 10)"),
            ParamDef.floatParam("bombletSpreadSpeed", 0.5f, "Outward Speed Given to Each Bomblet"),
            ParamDef.floatParam("bombletGravity", 0.05f, "Bomblet Downward Acceleration Per Tick"),
            ParamDef.floatParam("bombletExplosionRadius", 2.5f, "Bomblet Explosion Radius"),
            ParamDef.floatParam("bombletExplosionDamage", 9.0f, "Bomblet Explosion Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        float range = p.getFloat("range", 24.0f);
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, range);
        // Clamped to 2..100. Below 2 the half-flight term and the per-tick velocity would
        // collapse; for example a setting of 0 becomes 2.
        int flightTicks = Math.min(MAX_FLIGHT_TICKS, Math.max(2, p.getInt("flightTicks", 30)));
        // A floor of 0.1 keeps gravity positive, so the shell always arcs rather than flying flat.
        float arcHeight = Math.max(0.1f, p.getFloat("arcHeight", 4.0f));

        // Gravity and launch velocity come from flightTicks and arcHeight alone, so
        // the arc peaks at arcHeight halfway through flightTicks; apexFraction only
        // sets when the timed air-burst happens.
        float gravity = Math.max(0.005f, (8.0f * arcHeight) / (flightTicks * flightTicks));

        // The launch velocity is the per-tick average displacement, so the horizontal part lands
        // exactly on target after flightTicks ticks if nothing is hit.
        Vec3 toTarget = target.m_82546_(origin);
        float vx = (float) (toTarget.f_82479_ / flightTicks);
        float vz = (float) (toTarget.f_82481_ / flightTicks);
        // The gravity-times-half-flight term cancels the fall over the whole flight, and the dy
        // term adds the height difference. With defaults, gravity = 8*4/900 ≈ 0.0356 and vy ≈
        // 0.533 plus dy/30.
        float vy = gravity * (flightTicks / 2.0f) + (float) (toTarget.f_82480_ / flightTicks);

        // One-element array so the lambdas and the scheduled watcher share one flag. Whichever
        // path sets it first is the only one that bursts.
        boolean[] fired = {false};

        CraftedBlockBoltProjectile shell = new CraftedBlockBoltProjectile(level, caster);
        shell.configure(p, "shellBlockVisual", "minecraft:tnt");
        // The shell itself deals no damage; all damage comes from the bomblets.
        shell.setImpactStats(0.0f, 0.0f, null);
        shell.setGravity(gravity);
        shell.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("shellTrailParticle", "minecraft:smoke")));
        // A hit on the way is treated the same as hitting the ground: air-burst
        // there and then.
        shell.setOnDirectHit((hitLevel, hit) -> {
            if (fired[0]) return;
            fired[0] = true;
            // Uses the shell's current position, not the hit entity's, as the burst centre.
            airburst(hitLevel, caster, p, shell.m_20182_());
        });
        // The same one-shot guard as the direct-hit path, for the case of the
        // shell falling all the way to the ground without hitting anything.
        shell.setOnImpact(impactPos -> {
            if (fired[0]) return;
            fired[0] = true;
            airburst(level, caster, p, impactPos);
        });
        shell.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        shell.m_20334_(vx, vy, vz);
        level.m_7967_(shell);

        // apexFraction is clamped to 0.05..1.0, then scaled by flight time with a minimum of 1
        // tick. With defaults, 30 * 0.5 = 15 ticks.
        int apexTick = Math.max(1, Math.round(flightTicks
            * Math.max(0.05f, Math.min(1.0f, p.getFloat("apexFraction", 0.5f)))));
        watchApex(level, caster, p, shell, fired, apexTick, 0);
    }

    /** Watches the shell until it reaches {@code apexTick} or air-bursts some other way. */
    private void watchApex(ServerLevel level, LivingEntity caster, ParamValues p,
                           CraftedBlockBoltProjectile shell, boolean[] fired,
                           int apexTick, int tickAge) {
        // Stops without bursting if the caster dies or the shell is already gone; a shell that
        // landed has already burst through onImpact.
        if (!caster.m_6084_() || shell.m_213877_() || fired[0]) return;
        if (tickAge >= apexTick) {
            fired[0] = true;
            Vec3 airburstPos = shell.m_20182_();
            // The position is read before discarding the shell so the burst happens where the
            // shell was.
            shell.m_146870_();
            airburst(level, caster, p, airburstPos);
            return;
        }
        DelayedTaskScheduler.schedule(
            () -> watchApex(level, caster, p, shell, fired, apexTick, tickAge + 1), 1);
    }

    /** Splits the shell into {@code bombletCount} bomblets spread outward from its position. */
    private void airburst(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 position) {
        ParticleOptions airburstParticle = SpellMakerUtil.resolveParticle(
            p.getResourceLocation("airburstParticle", "minecraft:cloud"));
        if (airburstParticle != null) {
            SpellParticles.send(level, airburstParticle,
                position.f_82479_, position.f_82480_, position.f_82481_, 20, 0.4, 0.2, 0.4, 0.03);
        }
        // A single fixed particle at the burst point, sent whether or not the configurable burst
        // particle resolved.
        SpellParticles.send(level, ParticleTypes.f_123747_,
            position.f_82479_, position.f_82480_, position.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);

        // Clamped to 1..10, so a burst always releases at least one bomblet.
        int bombletCount = Math.min(MAX_BOMBLETS, Math.max(1, p.getInt("bombletCount", 6)));
        float spreadSpeed = Math.max(0.05f, p.getFloat("bombletSpreadSpeed", 0.5f));
        // Negative gravity is clamped to 0, so bomblets never accelerate upward.
        float bombletGravity = Math.max(0.0f, p.getFloat("bombletGravity", 0.05f));

        for (int i = 0; i < bombletCount; i++) {
            // Bomblets are spaced evenly around a full circle; with 6 bomblets they sit 60° apart.
            double angle = (Math.PI * 2.0 * i) / bombletCount;
            // The small upward component, normalised, gives each bomblet a slight lift before
            // gravity pulls it down.
            Vec3 direction = new Vec3(Math.cos(angle), 0.1, Math.sin(angle)).m_82541_();

            CraftedBlockBoltProjectile bomblet = new CraftedBlockBoltProjectile(level, caster);
            bomblet.configure(p, "bombletBlockVisual", "minecraft:cobblestone");
            bomblet.setImpactStats(
                p.getFloat("bombletExplosionDamage", 9.0f),
                p.getFloat("bombletExplosionRadius", 2.5f),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("explosionParticle", "minecraft:explosion")));
            bomblet.setGravity(bombletGravity);
            bomblet.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            bomblet.m_20256_(direction.m_82490_(spreadSpeed));
            level.m_7967_(bomblet);

            // Safety net: removes a bomblet that is still around after 200 ticks.
            watchBombletFuse(level, caster, p, bomblet, 0);
        }
    }

    /**
     * Polls once per tick. It stops early if the caster dies or the bomblet is removed, so a
     * bomblet outliving its caster is not discarded here.
     */
    private void watchBombletFuse(ServerLevel level, LivingEntity caster, ParamValues p,
                                   CraftedBlockBoltProjectile bomblet, int tickAge) {
        if (!caster.m_6084_() || bomblet.m_213877_()) return;
        if (tickAge >= 200) {
            bomblet.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(
            () -> watchBombletFuse(level, caster, p, bomblet, tickAge + 1), 1);
    }
}
