package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Snare / Tether — sticks to a struck living entity and applies the configured
 * {@link MobEffectInstance} to the stuck target every {@code reapplyIntervalTicks}. Detaches
 * after {@code durationTicks} or when the anchor target dies; any other hit discards it.
 * The effect is configurable (default: {@code myspellsaddon:frozen}).
 *
 * <p>While stuck, the projectile sits at the target's mid-height.
 * Damage can also be layered via {@code damagePerTick}.
 */
public class CraftedSnareProjectile extends CraftedVisualProjectile {

    /** The prop's visual item (rendered while stuck). */
    protected Item visualItem;
    /** The effect to apply to the stuck entity each interval. */
    protected MobEffect effect;
    /** Effect amplifier. */
    protected int effectAmplifier = 0;
    /** Total tether duration in ticks before auto-detach. */
    protected int durationTicks = 100;
    /** How often to re-apply the effect (which has a shorter natural duration). */
    protected int reapplyIntervalTicks = 20;
    /** Damage applied at each reapply interval while stuck. {@code 0} = no damage. */
    protected float damagePerTick = 0f;
    /**
     * Damage school passed to resolveDamageSource for damagePerTick hits.
     */
    protected String school = "irons_spellbooks:fire";

    /**
     * Null means still in flight; once set, the projectile follows this entity until it is
     * discarded.
     */
    private LivingEntity stuckTo;
    private int ticksAttached = 0;

    public CraftedSnareProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSnareProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.CRAFTED_SNARE.get(), thrower, level);
    }

    public void configure(ParamValues p) {
        this.visualItem = SpellMakerUtil.resolveItem(p.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, visualItem, p.getFloat("mainVisualScale", 1f));
        this.effect = SpellMakerUtil.resolveMobEffect(p.getResourceLocation("effect", "myspellsaddon:frozen"));
        this.effectAmplifier = Math.max(0, p.getInt("effectAmplifier", 0));
        this.durationTicks = Math.max(1, p.getInt("durationTicks", 100));
        this.reapplyIntervalTicks = Math.max(1, p.getInt("reapplyIntervalTicks", 20));
        this.damagePerTick = p.getFloat("damagePerTick", 0f);
        this.school = p.getString("school", "irons_spellbooks:fire");
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Only the server decides sticking; a non-living hit or a block hit discards it.
        if (this.m_9236_().f_46443_) return;
        if (result instanceof EntityHitResult er && er.m_82443_() instanceof LivingEntity le) {
            stuckTo = le;
            this.m_20256_(Vec3.f_82478_);
            this.f_19794_ = true;
            this.m_20242_(true);
        } else {
            this.m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        if (stuckTo == null) {
            super.m_8119_();
            return;
        }
        // A dead anchor detaches it, and clients only count ticks and never discard locally.
        if (!stuckTo.m_6084_() || this.m_9236_().f_46443_) {
            if (!this.m_9236_().f_46443_) this.m_146870_();
            this.f_19797_++;
            return;
        }
        // Follow the target.
        this.m_6034_(stuckTo.m_20185_(),
                stuckTo.m_20186_() + stuckTo.m_20206_() * 0.5,
                stuckTo.m_20189_());

        ServerLevel sl = (ServerLevel) this.m_9236_();
        // Fires on tick 0 and then every interval; with defaults 100/20 the effect is applied at
        // ticks 0, 20, 40, 60 and 80.
        if (ticksAttached % reapplyIntervalTicks == 0) {
            if (effect != null) {
                // Lasts 5 ticks longer than the interval so the effect does not expire before it
                // is reapplied.
                stuckTo.m_7292_(new MobEffectInstance(effect, reapplyIntervalTicks + 5, effectAmplifier, false, true));
            }
            // Zero or negative damagePerTick turns the damage off.
            if (damagePerTick > 0f) {
                LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
                stuckTo.m_6469_(SpellMakerUtil.resolveDamageSource(sl, this, owner, school), damagePerTick);
            }
        }
        ticksAttached++;
        // Counted after the reapply step, so durationTicks of 1 still gives a single application.
        if (ticksAttached >= durationTicks) {
            this.m_146870_();
        }
    }
}
