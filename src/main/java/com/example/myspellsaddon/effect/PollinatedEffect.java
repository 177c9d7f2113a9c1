package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Marker effect with no tick behaviour of its own. */
public class PollinatedEffect extends MobEffect {
    /**
     * Carries no tick logic, so it only matters where its presence is checked.
     */
    public PollinatedEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
