/*
 * Holds an affected entity still. The effect ticks every tick, zeroes the entity's velocity, flags
 * the motion for syncing and resets its fall distance, so no fall damage builds up while it is
 * frozen.
 */
package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class FrozenEffect extends MobEffect {
    public FrozenEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) { return true; }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19812_ = true;
        entity.f_19789_ = 0f;
    }
}
