/*
 * Advances the custom resource pools on class core items once per player tick, at the END phase.
 * It visits the stacks in both hands and in equipped Curios slots. For each CUSTOM_POOL slot that
 * is its own pool source, it applies regeneration and depletion, clamped to the pool's range.
 * ClassCoreCastHandler spends the pools and records the spend tick that holds back regeneration
 * here.
 */
package com.example.myspellsaddon.events;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClassCorePoolTickHandler {

    private ClassCorePoolTickHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        if (player.m_9236_().m_5776_()) {
            return;
        }

        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_41720_() instanceof ClassCoreItem) {
                tickPools(stack, player.m_9236_().m_46467_());
            }
        }
        // Any Throwable from Curios is caught, so only the items in hand are ticked.
        try {
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player).resolve();
            if (opt.isPresent()) {
                IItemHandlerModifiable equipped = opt.get().getEquippedCurios();
                for (int i = 0; i < equipped.getSlots(); i++) {
                    ItemStack stack = equipped.getStackInSlot(i);
                    if (stack.m_41720_() instanceof ClassCoreItem) {
                        tickPools(stack, player.m_9236_().m_46467_());
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void tickPools(ItemStack stack, long gameTime) {
        int[] routes = ClassCoreItem.readSlotResourceOrdinals(stack);
        for (int i = 0; i < routes.length; i++) {
            ClassCoreResource resource = ClassCoreResource.byOrdinal(routes[i]);
            if (resource != ClassCoreResource.CUSTOM_POOL) {
                continue;
            }
            int sourceIndex = ClassCoreItem.resolvePoolSourceIndex(stack, i);
            // Slots whose pool resolves to a different index are skipped, so each pool advances
            // only through its source slot.
            if (sourceIndex != i) {
                continue;
            }
            ClassCoreItem.PoolConfig config = ClassCoreItem.getPoolConfigForSlot(stack, i);
            float current = ClassCoreItem.getPoolCurrentForSlot(stack, i);
            float delta = 0;
            if (config.regenPerSecond() > 0) {
                long lastSpent = ClassCoreItem.getPoolLastSpentTickForSlot(stack, i);
                // Regeneration waits regenDelayTicks after the last spend. A recorded tick of zero
                // or less counts as never spent, so regeneration starts at once.
                boolean canRegen = lastSpent <= 0 || gameTime - lastSpent >= config.regenDelayTicks();
                if (canRegen) {
                    // Per-second rates are divided by 20 ticks. For example, regeneration of 4 and
                    // depletion of 1 per second change the pool by 0.2 − 0.05 = 0.15 per tick.
                    delta += config.regenPerSecond() / 20f;
                }
            }
            if (config.depletePerSecond() > 0) {
                delta -= config.depletePerSecond() / 20f;
            }
            // The result is clamped to 0..max and written only when it changes, e.g. current 9.9,
            // max 10 and delta 0.2 give 10.
            float result = Math.max(0, Math.min(config.max(), current + delta));
            if (result != current) {
                ClassCoreItem.setPoolCurrentForSlot(stack, i, result);
            }
        }
    }
}
