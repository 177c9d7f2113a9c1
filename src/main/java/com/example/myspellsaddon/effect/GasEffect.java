/*
 * Deals a flat 2.5 damage from the level's damage sources whenever the remaining duration is a
 * multiple of 3. The amplifier is ignored, so a 60-tick effect hits about 20 times for about 50
 * damage.
 */
package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/** Periodic damage while the effect lasts (applied every 3 ticks). */
public class GasEffect extends MobEffect {
    private static final int DAMAGE_INTERVAL_TICKS = 3;
    private static final float DAMAGE_PER_TICK = 2.5f;

    public GasEffect(MobEffectCategory category, int color) {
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
