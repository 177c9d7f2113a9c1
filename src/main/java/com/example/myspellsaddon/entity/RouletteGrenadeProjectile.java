/*
 * Implements a trajectory grenade whose detonation payload depends on how long it has been alive.
 * When onExplode runs, the parent class's ticksAlive counter is mapped onto a repeating four-step
 * element cycle. Flight is left to the parent, since reshapeVelocity returns its input unchanged.
 * On detonation every living entity in a cube around the grenade, except the owner, takes the base
 * damage plus an element-specific effect.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;
import com.example.myspellsaddon.registry.ModMobEffects;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Roulette grenade — cycles its detonation element every {@link #ELEMENT_SWITCH_TICKS} ticks in
 * flight, so its payoff depends on how long it was in the air before detonation: incendiary burn,
 * frostbite, poison, or electric (bonus flat damage).
 */
public class RouletteGrenadeProjectile extends TrajectoryGrenadeProjectile {

    private static final float BASE_DAMAGE = 40.0f;
    private static final float ELECTRIC_BONUS_DAMAGE = 15.0f;
    private static final float RADIUS = 3.5f;
    /**
     * Each element lasts 20 ticks of ticksAlive, so a full cycle takes 80.
     */
    private static final int ELEMENT_SWITCH_TICKS = 20;

    private enum Element { FIRE, FROST, POISON, ELECTRIC }
    /**
     * Cached once. The cycle order follows the declaration order of Element, so reordering the
     * enum changes which element a given flight time yields.
     */
    private static final Element[] ELEMENTS = Element.values();

    public RouletteGrenadeProjectile(EntityType<? extends TrajectoryGrenadeProjectile> type, Level level) {
        super(type, level);
    }

    public RouletteGrenadeProjectile(Level level, LivingEntity thrower) {
        super(ModEntities.ROULETTE_GRENADE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ROULETTE_GRENADE.get();
    }

    @Override
    protected float getDamage() { return BASE_DAMAGE; }

    @Override
    protected float getExplosionRadius() { return RADIUS; }

    @Override
    protected Vec3 reshapeVelocity(Vec3 raw, int ticksAlive) { return raw; }

    private Element currentElement(int ticksAlive) {
        // Example: ticksAlive 45 gives 45 / 20 = 2, which is POISON; 65 gives 3, which is
        // ELECTRIC; 85 gives 4 % 4 = 0, which wraps back to FIRE.
        int cycle = (ticksAlive / ELEMENT_SWITCH_TICKS) % ELEMENTS.length;
        return ELEMENTS[cycle];
    }

    /** Applies the base blast plus whichever element the cycle was on when it hit. */
    @Override
    protected void onExplode(ServerLevel level) {
        // The element is read once, so every target in this blast gets the same one.
        Element element = currentElement(ticksAlive);
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        // The explosion is called with radius 0.0f and no block interaction; all damage comes from
        // the loop below.
        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        net.minecraft.world.entity.Entity shooter = m_19749_();
        LivingEntity thrower = shooter instanceof LivingEntity le ? le : null;
        DamageSource source = m_269291_().m_269036_(this, thrower);
        // ELECTRIC hits for 40 + 15 = 55, and every other element hits for 40.
        float damage = BASE_DAMAGE + (element == Element.ELECTRIC ? ELECTRIC_BONUS_DAMAGE : 0.0f);
        AABB box = new AABB(x - RADIUS, y - RADIUS, z - RADIUS, x + RADIUS, y + RADIUS, z + RADIUS);
        // thrower is null when the owner is not living, and then no entity is excluded.
        List<LivingEntity> hit = level.m_6443_(LivingEntity.class, box, e -> e != thrower);
        for (LivingEntity target : hit) {
            target.m_6469_(source, damage);
            switch (element) {
                // The three status elements last 60 ticks at amplifier 0. ELECTRIC adds only a
                // particle burst at each target, because its payoff is the bonus damage above.
                case FIRE -> target.m_7292_(new MobEffectInstance(
                        ModMobEffects.INCENDIARY_BURN.get(), 60, 0, false, true));
                case FROST -> target.m_7292_(new MobEffectInstance(
                        ModMobEffects.FROSTBITE.get(), 60, 0, false, true));
                case POISON -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0, false, true));
                case ELECTRIC -> level.m_8767_(ParticleTypes.f_175830_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 6, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }
}
