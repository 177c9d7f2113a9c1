package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Has no tick behaviour of its own; its registration adds the movement-speed slow.
 */
public class FrostbiteEffect extends MobEffect {
    public FrostbiteEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
