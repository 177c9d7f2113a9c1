/*
 * Throwable projectile that, once configured from ParamValues, picks a single random outcome when
 * it hits and applies it to every living entity inside a cube around the impact point, except its
 * owner. configure must run before the hit, because it fills the damage, heal, radius and school
 * fields and rebuilds effectOutcomes, which roll later reads to size the draw. The hit handler
 * runs roll only when the level flag is false, casting the level to ServerLevel, and then calls
 * m_146870_.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/**
 * On impact, rolls ONE outcome for all living entities in a radius:
 * damage (roll 0), heal (roll 1), or one of the configured effect
 * outcomes (roll 2 and up). Effect outcomes are outcome 1 plus
 * {@code extraOutcomeCount} further slots; slots whose effect cannot
 * be resolved are skipped.
 */
public class CraftedRouletteProjectile extends CraftedVisualProjectile {

    /**
     * Resolved from mainVisual in configure and passed to applyVisual; m_7881_ does not read it
     * and returns a fixed item.
     */
    protected Item visualItem;

    /**
     * One effect slot; addOutcomeIfResolved guarantees a duration of at least 1 and an amplifier
     * of at least 0.
     */
    private record Outcome(MobEffect effect, int durationTicks, int amplifier) {}

    /**
     * These are the values used if configure never runs; configure passes the same values as its
     * fallbacks.
     */
    protected float damageAmount = 20.0f;
    protected float healAmount = 10.0f;
    protected float radius = 3.5f;
    protected String school = "irons_spellbooks:fire";
    protected List<Outcome> effectOutcomes = new ArrayList<>();

    public CraftedRouletteProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedRouletteProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_ROULETTE.get(), shooter, level);
    }

    public void configure(ParamValues p) {
        damageAmount = p.getFloat("damageAmount", 20.0f);
        healAmount = p.getFloat("healAmount", 10.0f);
        radius = p.getFloat("radius", 3.5f);
        school = p.getString("school", "irons_spellbooks:fire");
        visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1.0f));

        // A fresh list is built so that a second configure call drops every slot from the earlier
        // one.
        effectOutcomes = new ArrayList<>();
        addOutcomeIfResolved(p, "outcome1Effect", "outcome1DurationTicks", "outcome1Amplifier",
                "minecraft:poison");
        // Extra slots are numbered from 2 to 1 + extra, so extra 2 reads the outcome2 and outcome3
        // keys. A zero or negative count reads no extra slots and leaves only outcome 1.
        int extra = p.getInt("extraOutcomeCount", 0);
        for (int n = 2; n <= 1 + extra; n++) {
            String s = String.valueOf(n);
            addOutcomeIfResolved(p, "outcome" + s + "Effect", "outcome" + s + "DurationTicks",
                    "outcome" + s + "Amplifier", "minecraft:poison");
        }
    }

    /**
     * Every slot falls back to the same effect id, so a missing effect key still yields a slot
     * unless that id fails to resolve.
     */
    private void addOutcomeIfResolved(ParamValues p, String effKey, String durKey, String ampKey,
                                      String fallback) {
        MobEffect eff = SpellMakerUtil.resolveMobEffect(p.getResourceLocation(effKey, fallback));
        if (eff == null) return; // unresolved effect → skip slot
        // A duration of 0 becomes 1, and an amplifier of -2 becomes 0.
        int dur = Math.max(1, p.getInt(durKey, 100));
        int amp = Math.max(0, p.getInt(ampKey, 0));
        effectOutcomes.add(new Outcome(eff, dur, amp));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The level is cast to ServerLevel and the outcome rolled only when the level flag is
        // false; m_146870_ follows the roll.
        if (!this.m_9236_().f_46443_) {
            roll((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    private void roll(ServerLevel level) {
        double bx = this.m_20185_(), by = this.m_20186_(), bz = this.m_20189_();
        // Owner is null when there is no shooter or the shooter is not living, and then the filter
        // excludes nobody.
        LivingEntity owner = this.m_19749_() instanceof LivingEntity lv ? lv : null;
        // The search area is an axis-aligned cube of half-width radius, so its corners reach
        // farther than radius from the impact point.
        AABB area = new AABB(bx - radius, by - radius, bz - radius,
                bx + radius, by + radius, bz + radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != owner);

        // Two fixed outcomes come before the effect slots. With three resolved slots, outcomeCount
        // is 5, and a roll of 4 selects effectOutcomes.get(2).
        int outcomeCount = 2 + effectOutcomes.size();
        int roll = this.f_19796_.m_188503_(outcomeCount);

        switch (roll) {
            case 0 -> { // DAMAGE
                level.m_8767_(ParticleTypes.f_123797_, bx, by, bz, 20,
                        radius * 0.3, radius * 0.3, radius * 0.3, 0.1);
                for (LivingEntity e : targets) {
                    // Damage is applied here with damage over time off, so a duration and interval
                    // of zero are passed.
                    SpellMakerUtil.applyDamage(level, this, owner, e, damageAmount,
                            school, false, 0, 0);
                }
            }
            case 1 -> { // HEAL
                level.m_8767_(ParticleTypes.f_123750_, bx, by + 0.5, bz, 12,
                        radius * 0.3, 0.5, radius * 0.3, 0.02);
                for (LivingEntity e : targets) {
                    e.m_5634_(healAmount);
                }
            }
            default -> { // configured effect outcome
                // roll is at least 2 in this branch, so roll - 2 indexes the effect list from 0.
                Outcome o = effectOutcomes.get(roll - 2);
                level.m_8767_(ParticleTypes.f_123771_, bx, by + 0.5, bz, 16,
                        radius * 0.3, 0.5, radius * 0.3, 0.02);
                for (LivingEntity e : targets) {
                    e.m_7292_(new MobEffectInstance(o.effect(), o.durationTicks(),
                            o.amplifier(), false, true));
                }
            }
        }
    }
}
