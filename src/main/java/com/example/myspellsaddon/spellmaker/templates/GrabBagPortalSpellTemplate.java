/*
 * Spawns a portal prop beside the caster and drives it with a once-per-tick tick chain for
 * durationTicks. Each step re-places the portal at portalPos so it follows the caster, emits
 * particles every third tick, and on each throwIntervalTicks boundary picks a random enemy and a
 * random ITEMS index. That index names the prop flown by SpellFx.arc and, when the arc reports a
 * hit, picks the effect branch in hit. The chain calls m_146870_() on the portal when it ends,
 * whether by reaching the duration or by the caster failing m_6084_().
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grab-bag portal: a portal prop hovers beside the caster; on a cadence it throws a
 * RANDOM item at a random nearby foe, and each item has its own effect on hit
 * (fire, freezing, knock-up, random teleport, a heavy hit, or poison).
 * FX via {@link SpellFx}; toggle gimmicks via {@link SpellMakerUtil#dotParams(boolean)}.
 */
public class GrabBagPortalSpellTemplate implements SpellMakerTemplate {

    /**
     * Order matters: hit switches on the same index, so entry 0 maps to case 0 and so on, and
     * index 5 falls to the default branch; reordering entries changes which effect each item
     * triggers.
     */
    private static final String[] ITEMS = {
            "minecraft:fire_charge", "minecraft:snowball", "minecraft:slime_ball",
            "minecraft:ender_pearl", "minecraft:arrow", "minecraft:splash_potion"
    };

    @Override public String id() { return "grab_bag_portal"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Grab Bag Portal"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_chest", "Portal Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("durationTicks", 160, "Portal Duration (ticks)"),
                ParamDef.intParam("throwIntervalTicks", 12, "Ticks Between Throws"),
                ParamDef.floatParam("range", 18.0f, "Target Range"),
                ParamDef.floatParam("damage", 4.0f, "Hit Damage")
        ));
        // The damage-over-time params are added with false as their argument.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /** A portal hovering above the caster, offset to one side. */
    private static Vec3 portalPos(LivingEntity caster) {
        // The side vector built from fwd's components is perpendicular to fwd, because (-z, 0, x)
        // · (x, y, z) = -zx + xz = 0.
        Vec3 fwd = SpellFx.flatForward(caster);
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        // The portal sits 2.6 up from the caster's position and 0.9 along that side vector.
        return caster.m_20182_().m_82520_(0, 2.6, 0).m_82549_(side.m_82490_(0.9));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Duration is at least 1 tick.
        int duration = Math.max(1, v.getInt("durationTicks", 160));
        // The prop's lifetime is duration + 5 ticks, slightly longer than the tick chain, which
        // removes it explicitly when it ends.
        SpellVisualProp portal = SpellVisualProp.spawn(level, portalPos(caster), v,
                "mainVisual", "minecraft:ender_chest", duration + 5);
        tick(level, caster, v, portal, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      SpellVisualProp portal, int t, int total) {
        // Ending here calls m_146870_() on the portal, on the caster failing m_6084_() as well as
        // on timeout.
        if (!caster.m_6084_() || t >= total) { portal.m_146870_(); return; }
        // Recomputed each tick so the portal tracks the caster's current position and facing.
        Vec3 at = portalPos(caster);
        portal.place(at, caster.m_20154_());

        if (t % 3 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123760_, at.f_82479_, at.f_82480_,
                    at.f_82481_, 4, 0.3, 0.3, 0.3, 0.3);
        }

        // Clamped to at least 1 to avoid a modulo by zero; the first throw is at t = 0, so with
        // 160 ticks and interval 12 throws happen at 0, 12, …, 156, 14 in total.
        int interval = Math.max(1, v.getInt("throwIntervalTicks", 12));
        if (t % interval == 0) {
            // Enemies are gathered around the caster's position, not the portal's.
            List<LivingEntity> enemies = DrawnSpellUtil.enemiesNear(
                    level, caster, caster.m_20182_(), v.getFloat("range", 18.0f));
            if (!enemies.isEmpty()) {
                // Any enemy in range can be picked, by a random index below enemies.size().
                LivingEntity target = enemies.get(level.f_46441_.m_188503_(enemies.size()));
                // the random item roll; the index also picks the effect on hit
                int roll = level.f_46441_.m_188503_(ITEMS.length);
                // The thrown prop shows ITEMS[roll] and has a 40-tick lifetime.
                SpellVisualProp grab = SpellVisualProp.spawn(level, at, v,
                        "grabBagItem", ITEMS[roll], 40);
                Vec3 end = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                // Segment count is the distance divided by 1.2, truncated, with a floor of 4: 12
                // blocks gives 10 and 3 blocks gives 4; the callback captures target and roll, so
                // the effect matches the item shown.
                SpellFx.arc(level, grab, at, end,
                        Math.max(4, (int) (at.m_82554_(end) / 1.2)), 1.5,
                        null, hit -> hit(level, caster, v, target, roll));
                // Pitch climbs with the roll, from 0.8 for index 0 to 1.3 for index 5.
                SpellMakerUtil.playSoundId(level, at,
                        "minecraft:entity.snowball.throw", 0.8f, 0.8f + roll * 0.1f);
            }
        }
        // The next step is scheduled one tick later.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, portal, t + 1, total), 1);
    }

    private void hit(ServerLevel level, LivingEntity caster, ParamValues v,
                     LivingEntity target, int effect) {
        // The hit arrives after the arc's flight, so the target is checked again and a failed
        // m_6084_() drops the effect.
        if (!target.m_6084_()) return;
        float damage = v.getFloat("damage", 4.0f);
        String school = v.getString("school", "irons_spellbooks:ender");
        target.f_19802_ = 0;
        // effect is the ITEMS index; every branch deals damage once, at the base value except case
        // 4.
        switch (effect) {
            case 0 -> {
                // fire charge: sets the target on fire
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                target.m_20254_(5);
            }
            case 1 -> {
                // snowball: freezing and slowness
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                // Keeps the larger of the current m_146888_() value and 200, so an already higher
                // value is never lowered.
                target.m_146917_(Math.max(target.m_146888_(), 200));
                // The added effect lasts 60 ticks at amplifier 2.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
            }
            case 2 -> {
                // slime ball: knocked upward
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                target.m_5997_(0, 1.1, 0);
                target.f_19864_ = true;
            }
            case 3 -> {
                // ender pearl: teleport the target to a random nearby spot
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                // Each random term (r - 0.5) * 8 spans -4..4 for r in [0, 1); the point is also
                // raised 2 and then passed through groundSnap before the move.
                Vec3 dest = SpellMakerUtil.groundSnap(level, caster, target.m_20182_()
                        .m_82520_((level.f_46441_.m_188500_() - 0.5) * 8.0, 0,
                                (level.f_46441_.m_188500_() - 0.5) * 8.0)
                        .m_82520_(0, 2, 0));
                target.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                SpellParticles.send(level, ParticleTypes.f_123760_,
                        dest.f_82479_, dest.f_82480_ + 1, dest.f_82481_, 20, 0.3, 0.6, 0.3, 0.2);
            }
            // Arrow: a single hit at 2.5 times the damage, 4 → 10 with defaults.
            case 4 -> SpellMakerUtil.applyDamage(level, caster, caster, target, damage * 2.5f, school, v);
            // Catches index 5 and any index past the named cases.
            default -> {
                // splash potion: poison
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                // The added effect lasts 100 ticks at amplifier 1.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            }
        }
    }
}
