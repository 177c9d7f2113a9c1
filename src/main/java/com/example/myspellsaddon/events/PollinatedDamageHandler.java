/*
 * Raises the damage that any living entity takes while it has the Pollinated effect, by 5% per
 * stack of the effect.
 */
package com.example.myspellsaddon.events;

import com.example.myspellsaddon.registry.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PollinatedDamageHandler {

    private static final float DAMAGE_BONUS_PER_STACK = 0.05f;

    private PollinatedDamageHandler() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        MobEffectInstance instance = event.getEntity().m_21124_(ModMobEffects.POLLINATED.get());
        if (instance == null) {
            return;
        }
        // The value from m_19564_ plus one is the stack count. For example, 2 gives 1 + 0.05 × 3 =
        // 1.15, which turns 10 damage into 11.5.
        float multiplier = 1f + (DAMAGE_BONUS_PER_STACK * (instance.m_19564_() + 1));
        event.setAmount(event.getAmount() * multiplier);
    }
}
