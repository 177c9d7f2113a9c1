/*
 * Casts an instant cone attack that damages each living entity the cone helper finds and shreds
 * two of its attributes with multiplicative modifiers. cast clamps range and half-angle, plays
 * sound and particles down the look line, and fans seven shard props purely for show, then runs
 * crack on each target. crack and apply use the same two fixed modifier UUIDs for every cast and
 * target. The static SHRED_UNTIL map, keyed by target UUID, holds the newest expiry tick so that
 * delayed removal tasks from older casts stand aside.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Shatter Shout — sonic cone that damages creatures and temporarily pulls their
 * armor and armor toughness down (shred). Fires immediately on cast.
 */
public class ShatterShoutSpellTemplate implements SpellMakerTemplate {

    // Shred modifiers. Each "Shatter Shout" cast replaces the
    // previous shred on the target instead of stacking.
    private static final UUID ARMOR_MOD =
            UUID.fromString("5e1a7c33-9b2d-4f60-8a1e-3c7d2b9f0a41");
    /**
     * Pairs with the second attribute in crack; keeping one fixed id per attribute is what lets
     * apply replace a target's shred rather than stack it.
     */
    private static final UUID TOUGH_MOD =
            UUID.fromString("5e1a7c33-9b2d-4f60-8a1e-3c7d2b9f0a42");

    // Per-target expiry (game-time). Prevents stale delayed-removal tasks from
    // wiping out a newer shred cast on the same mob.
    private static final Map<UUID, Long> SHRED_UNTIL
            = new HashMap<>();

    @Override public String id()          { return "shatter_shout"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Shatter Shout"; }

    @Override
    public List<ParamDef> params() {
        // Spell-specific parameters come first, then the shared damage-over-time, particle-slot
        // and spell-only sets; each default here matches the fallback cast passes to the matching
        // getter.
        List<ParamDef> ps = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glass_pane", "Shard Visual"),
                ParamDef.particleParam("particle", "minecraft:sonic_boom", "Shout Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 10.0f, "Cone Range"),
                ParamDef.floatParam("angle", 35.0f, "Cone Half-Angle"),
                ParamDef.floatParam("damage", 6.0f, "Damage"),
                ParamDef.floatParam("armorShred", 50.0f, "Armor Reduction (%)"),
                ParamDef.intParam("shredTicks", 160, "Shred Duration (ticks)")));
        ps.addAll(SpellMakerUtil.dotParams(false));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sonic_boom"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override handles the cast, none of the cone, FX or shred below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 eye  = SpellMakerUtil.castOrigin(caster);
        Vec3 look=  caster.m_20154_();
        // Range is floored at 2 blocks; the float result widens to double.
        double range = Math.max(2.0f, v.getFloat("range", 10.0f));
        // The half-angle is clamped to 5–89 degrees, so tan(half) in the beam fan stays finite: an
        // angle of 120 becomes 89, and one of 2 becomes 5.
        double half  = Math.max(5.0f, Math.min(89.0f, v.getFloat("angle", 35.0f)));
        SpellMakerUtil.playSoundId(level, eye, "minecraft:entity.ravager.roar", 1.5f, 1.2f);

        ParticleOptions particleOptions =
                SpellFx.particle(v, "particle",
                        "minecraft:sonic_boom",
                        ParticleTypes.f_235902_);
        // Four particle puffs sit at a quarter, half, three quarters and all of range along look;
        // with range 10 that is 2.5, 5, 7.5 and 10 blocks out.
        for (int i = 1; i <= 4; i++) {
            Vec3 p = eye.m_82549_(look.m_82490_(range * i / 4.0));
            SpellParticles.send(level, particleOptions,
                    p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }

        // FX-only geometry: shard visuals fan across the cone.
        Vec3 fxRight = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        // fxRight is built from look's horizontal components only, so the fan spreads sideways in
        // the horizontal plane whatever the pitch.
        int beams = 7;
        for (int i = 0; i < beams; i++) {
            // t runs evenly from -1 to 1: with 7 beams, i = 0, 3 and 6 give -1, 0 and 1. The
            // middle beam follows look, and the outer beams are pushed sideways by tan(half),
            // which for a level unit look puts them at the half-angle.
            double t = (i / (double) (beams - 1) - 0.5) * 2.0;
            Vec3 dir = look.m_82549_(fxRight.m_82490_(t * Math.tan(Math.toRadians(half))))
                    .m_82541_().m_82490_(range);
            // Each beam prop spawns at the eye and is sent by SpellFx.travel to a point range
            // blocks along its direction; the 20 and 6 go straight to those helpers.
            var beam =
                    SpellVisualProp.spawn(
                            level, eye, v, "mainVisual", "minecraft:glass_pane", 20);
            SpellFx.travel(
                    level, beam, eye, eye.m_82549_(dir), 6, null, null);
        }

        // Shred: each entity hit in the cone takes damage and gets a shred modifier
        // for shredTicks; a later Shatter Shout replaces and extends it.
        float shredPct = Math.max(0.0f, Math.min(100.0f, v.getFloat("armorShred", 50.0f))) / 100.0f;
        // The duration is at least one tick, so the removal task always gets a positive delay.
        int   shredTicks = Math.max(1, v.getInt("shredTicks", 160));
        String school = v.getString("school", "irons_spellbooks:evocation");
        // Targets come only from SpellFx.cone; the beam fan above plays no part in who is hit.
        List<LivingEntity> inCone =
                SpellFx.cone(level, caster, eye, look, range, half);
        for (LivingEntity e : inCone) {
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e,
                    v.getFloat("damage", 6.0f), school, v);
            // Shred is applied after the damage, so this cast's hit lands before its own shred
            // takes effect.
            crack(level, e, shredPct, shredTicks);
        }
    }

    /** Applies the shred attribute modifiers and schedules their removal after the given ticks. */
    private static void crack(ServerLevel level,
                              LivingEntity target, float amount, int ticks) {
        // A zero fraction applies nothing and schedules no removal, leaving any earlier shred and
        // its expiry untouched.
        if (amount <= 0) return;
        // MULTIPLY_TOTAL with -amount scales the attribute's final value by (1 - amount); at 0.5,
        // a value of 10 drops to 5.
        apply(target.m_21051_(Attributes.f_22284_), ARMOR_MOD, -amount);
        apply(target.m_21051_(Attributes.f_22285_), TOUGH_MOD, -amount);

        // Track expiry so a later wipe-out doesn't yank a newer shred.
        long until = level.m_46467_() + ticks;
        SHRED_UNTIL.put(target.m_20148_(), until);

        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.glass.break", 1f, 0.7f);
        SpellParticles.send(level,
                ParticleTypes.f_123797_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                8, 0.3, 0.3, 0.3, 0.2);

        // Continuing that example, the first task runs at 260, sees 360 > 260 and returns. The
        // second runs at 360, where 360 > 360 is false, so it clears the entry and both modifiers.
        DelayedTaskScheduler.schedule(() -> {
            // A later Shatter Shout extended the expiry — leave the new shred alone.
            Long exp = SHRED_UNTIL.get(target.m_20148_());
            // A missing entry does not stop the removal, so the modifiers are still cleared.
            if (exp != null && exp > level.m_46467_()) return;
            SHRED_UNTIL.remove(target.m_20148_());
            AttributeInstance a = target.m_21051_(Attributes.f_22284_);
            if (a != null) a.m_22120_(ARMOR_MOD);
            AttributeInstance b = target.m_21051_(Attributes.f_22285_);
            if (b != null) b.m_22120_(TOUGH_MOD);
        }, ticks);
    }

    /**
     * Removing by id before adding keeps at most one modifier per id on the instance, so repeated
     * casts refresh the shred instead of compounding it; a null instance gets nothing.
     */
    private static void apply(AttributeInstance inst, UUID id, double amount) {
        if (inst == null) return;
        inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "myspellsaddon:shatter_shout",
                amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

}
