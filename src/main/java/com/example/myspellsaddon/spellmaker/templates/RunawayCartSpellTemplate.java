/*
 * Rolls a visual cart forward one step per tick through self-rescheduling rollTick calls, each
 * passing the next position, direction and tick count forward rather than storing them in fields.
 * Each step either detonates, removing the visual and calling explode, or steers toward the
 * caster's current horizontal look, moves, snaps to the ground and schedules itself one tick
 * later. explode damages everything in the blast radius around the last position and pushes it
 * away.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
 * The cart rolls along the ground toward where the caster is looking, steered
 * gradually by {@code turnRate}, and detonates on contact with any enemy, when
 * {@code durationTicks} runs out, or when the caster crouches after the first
 * few ticks — whichever happens first.
 */
public class RunawayCartSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "runaway_cart"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Runaway Cart"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Cart Visual"),
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Cart Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.intParam("durationTicks", 120, "Max Roll Time (ticks)"),
                ParamDef.floatParam("rollSpeed", 0.45F, "Roll Speed (blocks/tick)"),
                ParamDef.floatParam("turnRate", 0.25F, "Steering Responsiveness (0-1)"),
                ParamDef.boolParam("detonateOnContact", true, "Detonate on Touching an Enemy"),
                ParamDef.boolParam("detonateOnCrouch", true, "Detonate When the Caster Crouches"),

                ParamDef.floatParam("blastRadius", 5.0F, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 22.0F, "Blast Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        // When a bound spell override handles the cast, no cart is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        // The cart starts 1.5 blocks ahead along the horizontal look and is snapped to the ground.
        Vec3 look = flatLook(entity);
        Vec3 spawn = SpellMakerUtil.groundSnap(level, entity,
                entity.m_20182_().m_82549_(look.m_82490_(1.5D)));
        SpellMakerUtil.playSoundId(level, spawn, "minecraft:entity.tnt.primed", 1.0F, 0.7F);

        int maxTicks = Math.max(1, v.getInt("durationTicks", 120));
        // The visual's lifetime of maxTicks + 5 outlasts the roll; every ending path in rollTick
        // also removes it explicitly.
        SpellVisualProp visual = SpellVisualProp.spawn(level, spawn.m_82520_(0, 0.3D, 0), v,
                "mainVisual", "minecraft:tnt", maxTicks + 5);
        // The first step runs immediately at tick 0 rather than being scheduled.
        rollTick(level, entity, v, visual, spawn, look, 0, maxTicks);
    }

    /**
     * Drops the vertical part of the look vector; looking straight up or down leaves a near-zero
     * vector, so a fixed (0, 0, 1) is used instead of normalizing it.
     */
    private static Vec3 flatLook(LivingEntity entity) {
        Vec3 raw = new Vec3(entity.m_20154_().f_82479_, 0.0D, entity.m_20154_().f_82481_);
        return raw.m_82556_() < 1.0E-4D ? new Vec3(0, 0, 1) : raw.m_82541_();
    }

    private void rollTick(ServerLevel level, LivingEntity entity, ParamValues v, SpellVisualProp visual,
                          Vec3 position, Vec3 direction, int tick, int maxTicks) {
        // If the caster is dead, the visual is removed without any explosion.
        if (!entity.m_6084_()) {
            visual.m_146870_();
            return;
        }

        // Crouching is ignored for ticks 0 through 5, so a caster who is already crouching at cast
        // time does not detonate the cart at once.
        boolean detonateOnCrouch = v.getBoolean("detonateOnCrouch", true) && tick > 5 && entity.m_6144_();
        // Contact means any living entity other than the caster within 1 block of a point half a
        // block above the cart.
        boolean contactDetonate = v.getBoolean("detonateOnContact", true)
                && !SpellMakerUtil.gatherInRadius(level, position.m_82520_(0, 0.5D, 0), 1.0D, entity).isEmpty();

        // Detonation happens at the position reached on the previous step; this tick's move is
        // never made.
        if (tick >= maxTicks || detonateOnCrouch || contactDetonate) {
            visual.m_146870_();
            explode(level, entity, v, position);
            return;
        }

        // turnRate is clamped to 0..1: 0 never steers and 1 turns fully to the current look every
        // tick.
        float turnRate = Math.max(0F, Math.min(1F, v.getFloat("turnRate", 0.25F)));
        // Blends the current direction toward the look: (1, 0, 0) toward (0, 0, 1) at 0.25 gives
        // (0.75, 0, 0.25), which normalizes to about (0.95, 0, 0.32).
        Vec3 steered = direction.m_165921_(flatLook(entity), turnRate);
        // Opposite vectors blended at 0.5 cancel to nearly zero; the old direction is kept then.
        Vec3 nextDirection = steered.m_82556_() < 1.0E-4D ? direction : steered.m_82541_();
        float speed = v.getFloat("rollSpeed", 0.45F);
        Vec3 nextPosition = SpellMakerUtil.groundSnap(level, entity,
                position.m_82549_(nextDirection.m_82490_(speed)));

        visual.place(nextPosition.m_82520_(0, 0.3D, 0), nextDirection);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:large_smoke"));
        if (particle != null) {
            SpellParticles.send(level, particle, nextPosition.f_82479_, nextPosition.f_82480_ + 0.4D, nextPosition.f_82481_, 2, 0.2D, 0.2D, 0.2D, 0.0D);
        }
        SpellParticles.send(level, ParticleTypes.f_175834_, nextPosition.f_82479_, nextPosition.f_82480_ + 0.6D, nextPosition.f_82481_, 1, 0.1D, 0.1D, 0.1D, 0.0D);
        // The rolling sound plays on ticks 0, 10, 20 and so on.
        if (tick % 10 == 0) {
            SpellMakerUtil.playSoundId(level, nextPosition, "minecraft:entity.minecart.riding", 0.4F, 1.4F);
        }

        final int nextTick = tick + 1;
        DelayedTaskScheduler.schedule(
                () -> rollTick(level, entity, v, visual, nextPosition, nextDirection, nextTick, maxTicks), 1);
    }

    private void explode(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center) {
        float radius = v.getFloat("blastRadius", 5.0F);
        String school = v.getString("school", "irons_spellbooks:fire");
        // Each target takes the full blast damage whatever its distance from the center.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, entity)) {
            SpellMakerUtil.applyDamage(level, entity, entity, target, v.getFloat("blastDamage", 22.0F), school, v);
            // The push points from the blast center to the target, scaled to 0.8 horizontally with
            // a fixed upward 0.4; a target exactly at the center is damaged but not pushed.
            Vec3 dir = target.m_20182_().m_82546_(center);
            if (dir.m_82556_() > 1.0E-4D) {
                dir = dir.m_82541_().m_82490_(0.8D);
                target.m_5997_(dir.f_82479_, 0.4D, dir.f_82481_);
                // Flags the entity so the new velocity is sent to clients.
                target.f_19864_ = true;
            }
        }

        SpellParticles.send(level, ParticleTypes.f_123812_,
                center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, 1, 0, 0, 0, 0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:large_smoke"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_, v, particle);
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode", 2.0F, 0.8F);
    }
}
