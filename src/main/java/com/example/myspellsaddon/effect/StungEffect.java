package com.example.myspellsaddon.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Marker effect with no tick behaviour of its own. */
public class StungEffect extends MobEffect {
    /**
     * Carries no tick logic; any effect comes from checking for it elsewhere.
     */
    public StungEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
