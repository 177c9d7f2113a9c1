/*
 * Deals a flat 2.5 damage from the level's damage sources whenever the remaining duration is a
 * multiple of 5. The amplifier is ignored, so a 100-tick effect hits about 20 times for about 50
 * damage.
 */
package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Ticks a little damage while webbed (applied every 5 ticks). */
public class WebbedEffect extends MobEffect {
    private static final int DAMAGE_INTERVAL_TICKS = 5;
    private static final float DAMAGE_PER_TICK = 2.5f;

    public WebbedEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % DAMAGE_INTERVAL_TICKS == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        entity.m_6469_(entity.m_9236_().m_269111_().m_269425_(), DAMAGE_PER_TICK);
    }
}
