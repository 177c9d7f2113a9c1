/*
 * A projectile that, on collision or after MAX_LIFETIME_TICKS counted calls to m_8119_, runs
 * explode and then m_146870_. explode sends particles at the projectile's position and calls
 * applyDamage once for each LivingEntity other than the owner in a cube around it. The projectile
 * has no configure method: setVisual, setDamageOverTime and setParticleValues fill the fields that
 * explode reads. Any setter that is never called leaves that field at the default shown in its
 * declaration.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class CraftedSplitSubProjectile extends CraftedVisualProjectile {

    /**
     * These defaults apply until setVisual or setDamageOverTime replaces them.
     */
    private Item visualItem = Items.f_42452_;
    private float damage = 8.0F;
    private float radius = 2.0F;
    private net.minecraft.core.particles.ParticleOptions particle;
    private String school = "irons_spellbooks:fire";
    private boolean damageOverTime = false;
    private int dotDurationTicks = 60;
    private int dotTickInterval = 10;

    /**
     * Counts m_8119_ calls made past the f_46443_ check, so only calls on the ServerLevel side
     * advance it.
     */
    private int ticksAlive = 0;
    private static final int MAX_LIFETIME_TICKS = 100;

    private ParamValues particleValues;

    public CraftedSplitSubProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedSplitSubProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_SPLIT_SUB.get(), shooter, level);
    }

    /**
     * A null visual falls back to Items.f_42452_ before applyVisual runs, so applyVisual never
     * receives null; a null particle turns off particles in explode.
     */
    public void setVisual(Item visual, float damage, float radius,
                            net.minecraft.core.particles.ParticleOptions particle, String school) {
        this.visualItem = visual != null ? visual : Items.f_42452_;
        SpellMakerUtil.applyVisual(this, this.visualItem);
        this.damage = damage;
        this.radius = radius;
        this.particle = particle;
        this.school = school;
    }

    /**
     * Stored without checks and passed unchanged to applyDamage.
     */
    public void setDamageOverTime(boolean enabled, int durationTicks, int intervalTicks) {
        this.damageOverTime = enabled;
        this.dotDurationTicks = durationTicks;
        this.dotTickInterval = intervalTicks;
    }

    public void setParticleValues(ParamValues values) {
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        // No gravity.
        return 0.0F;
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // Returns when the level's f_46443_ flag is set; the ServerLevel cast below relies on
        // this.
        if (m_9236_().f_46443_) return;
        explode((ServerLevel) m_9236_());
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        ticksAlive++;
        // Uses >= so the 100th counted call detonates; after that the projectile calls m_146870_.
        if (ticksAlive >= MAX_LIFETIME_TICKS) {
            explode((ServerLevel) m_9236_());
            m_146870_();
        }
    }

    private void explode(ServerLevel sl) {
        double cx = m_20185_();
        double cy = m_20186_();
        double cz = m_20189_();
        // With particleValues set, the burst uses those parameters; otherwise sendFor is given a
        // fixed count of 8.
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, particleValues, particle);
            } else {
                com.example.myspellsaddon.spellmaker.SpellParticles.sendFor(particleValues, sl, particle, cx, cy, cz, 8, 0.2, 0.2, 0.2, 0.02);
            }
        }
        // If the owner is missing or not a LivingEntity, owner is null and the filter below
        // excludes nothing.
        LivingEntity owner = (this.m_19749_() instanceof LivingEntity le) ? le : null;
        // Cube with half-width radius, so corners lie farther out than radius: with radius 2 the
        // box is 4 wide and a corner is about 3.46 from the center.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                cx + radius, cy + radius, cz + radius);
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, box, e -> e != owner);
        for (LivingEntity target : targets) {
            // Every target in the box gets the same full damage; distance does not reduce it.
            SpellMakerUtil.applyDamage(sl, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
