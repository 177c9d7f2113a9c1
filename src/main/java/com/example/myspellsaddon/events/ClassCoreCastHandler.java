/*
 * Replaces the normal mana charge for spells cast from a class core item with the resource
 * configured for that spell's slot. Each event first finds the spell by id in a class core. It
 * checks the main hand, then the off hand, then equipped Curios slots, and takes the first match.
 * onPreCast only checks: it cancels the cast while the slot's cooldown runs or when its resource
 * cannot cover the cost. onCast then zeroes the event's mana cost, starts the cooldown and charges
 * the resource. Casts whose spell is in no class core are left untouched.
 */
package com.example.myspellsaddon.events;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;
import com.example.myspellsaddon.spells.ICustomResourceSpell;
import com.example.myspellsaddon.util.SpellContainerReflection;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClassCoreCastHandler {

    private ClassCoreCastHandler() {
    }

    @SubscribeEvent
    public static void onPreCast(SpellPreCastEvent event) {
        Player player = event.getEntity();
        // A null lookup means the spell did not come from a class core, so the event is left for
        // normal handling.
        SlotLookup slot = findSlot(player, event.getSpellId());
        if (slot == null) {
            return;
        }
        ItemStack stack = slot.stack();
        int slotIndex = slot.slotIndex();
        ClassCoreResource resource = slot.resource();

        // Shared per-slot cooldown block.
        int cooldown = ClassCoreItem.getCooldownTicksForSlot(stack, slotIndex);
        // A cooldown of zero or less turns the block off. Otherwise the ready tick stored by
        // onCast is compared with the current tick. For example, a cooldown of 40 cast at tick
        // 1000 stores 1040, so casts at ticks 1000 through 1039 are cancelled.
        if (cooldown > 0) {
            long readyTick = ClassCoreItem.getCooldownUntilForSlot(stack, slotIndex);
            long now = player.m_9236_().m_46467_();
            if (now < readyTick) {
                event.setCanceled(true);
                return;
            }
        }

        // No affordability check is made for MANA here; onCast clamps its deduction at zero
        // instead.
        if (resource == ClassCoreResource.MANA || resource == ClassCoreResource.COOLDOWN_ONLY) {
            return;
        }

        if (resource == ClassCoreResource.CUSTOM) {
            AbstractSpell baseSpell = SpellRegistry.getSpell(event.getSpellId());
            if (baseSpell instanceof ICustomResourceSpell decorator) {
                // Affordability is left to the spell, at the same level that payCustomCost later
                // receives in onCast.
                if (!decorator.canAffordCustomCost(player, event.getSpellLevel())) {
                    event.setCanceled(true);
                }
            }
            // If the spell isn't an ICustomResourceSpell, payment is skipped in onCast
            // and the cast is allowed.
            return;
        }

        if (resource == ClassCoreResource.CUSTOM_POOL) {
            float current = ClassCoreItem.getPoolCurrentForSlot(stack, slotIndex);
            float cost = ClassCoreItem.getOwnPoolCostPerCast(stack, slotIndex);
            // A pool exactly equal to the cost passes, so 10 current against a cost of 10 is
            // allowed and leaves 0.
            if (current < cost) {
                event.setCanceled(true);
            }
            return;
        }

        if (resource == ClassCoreResource.ITEM) {
            ClassCoreItem.ItemCostConfig itemCost = ClassCoreItem.getItemCostForSlot(stack, slotIndex);
            // An item id that does not resolve counts as unaffordable, so the cast is cancelled
            // rather than free.
            if (!hasEnoughItem(player, itemCost)) {
                event.setCanceled(true);
            }
            return;
        }

        // HEALTH and HUNGER are checked against the same resolved cost that onCast later charges.
        int cost = resolveCost(stack, slotIndex, SpellRegistry.getSpell(event.getSpellId()), event.getSpellLevel());
        if (resource == ClassCoreResource.HEALTH) {
            // The test is <= 0, so a cast that would leave exactly zero health is refused: 6
            // health against a cost of 6 is cancelled, while a cost of 5 passes.
            if (player.m_21223_() - cost <= 0) {
                event.setCanceled(true);
            }
        } else if (resource == ClassCoreResource.HUNGER) {
            // Unlike health, hunger may be spent down to exactly zero.
            if (player.m_36324_().m_38702_() < cost) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onCast(SpellOnCastEvent event) {
        Player player = event.getEntity();
        // The slot is looked up again instead of being carried over from onPreCast, so both events
        // must find the same stack for the check and the payment to agree.
        SlotLookup slot = findSlot(player, event.getSpellId());
        if (slot == null) {
            return;
        }
        ItemStack stack = slot.stack();
        int slotIndex = slot.slotIndex();
        ClassCoreResource resource = slot.resource();

        // Zeroing the event's mana cost stops the built-in mana charge on every route; MANA is
        // charged below from the slot's own cost.
        event.setManaCost(0);

        // Start shared cooldown — uniform across all resource routes.
        int cooldown = ClassCoreItem.getCooldownTicksForSlot(stack, slotIndex);
        // The cooldown starts before any route returns, so it also applies to COOLDOWN_ONLY and to
        // CUSTOM spells that pay nothing.
        if (cooldown > 0) {
            long readyTick = player.m_9236_().m_46467_() + cooldown;
            ClassCoreItem.setCooldownUntilForSlot(stack, slotIndex, readyTick);
        }

        if (resource == ClassCoreResource.COOLDOWN_ONLY) {
            return;
        }

        if (resource == ClassCoreResource.CUSTOM) {
            AbstractSpell baseSpell = SpellRegistry.getSpell(event.getSpellId());
            if (baseSpell instanceof ICustomResourceSpell decorator) {
                decorator.payCustomCost(player, event.getSpellLevel());
            }
            return;
        }

        if (resource == ClassCoreResource.CUSTOM_POOL) {
            float current = ClassCoreItem.getPoolCurrentForSlot(stack, slotIndex);
            float cost = ClassCoreItem.getOwnPoolCostPerCast(stack, slotIndex);
            // The pool is clamped at zero, and the spend tick recorded next holds back
            // regeneration in ClassCorePoolTickHandler.
            ClassCoreItem.setPoolCurrentForSlot(stack, slotIndex, Math.max(0, current - cost));
            ClassCoreItem.setPoolLastSpentTickForSlot(stack, slotIndex, player.m_9236_().m_46467_());
            return;
        }

        if (resource == ClassCoreResource.ITEM) {
            ClassCoreItem.ItemCostConfig itemCost = ClassCoreItem.getItemCostForSlot(stack, slotIndex);
            // Whether enough items are held was already checked in onPreCast; consumeItem takes
            // whatever it finds.
            consumeItem(player, itemCost);
            return;
        }

        int cost = resolveCost(stack, slotIndex, SpellRegistry.getSpell(event.getSpellId()), event.getSpellLevel());
        switch (resource) {
            case MANA -> {
                MagicData data = MagicData.getPlayerMagicData(player);
                data.setMana(Math.max(0, data.getMana() - cost));
            }
            case HEALTH -> {
                float newHealth = player.m_21223_() - cost;
                // If the cost would bring health to zero or below, nothing is deducted and the
                // cast still proceeds.
                if (newHealth > 0) {
                    player.m_21153_(newHealth);
                }
            }
            case HUNGER -> {
                FoodData food = player.m_36324_();
                // Hunger is clamped at zero, e.g. 3 hunger with a cost of 5 becomes 0.
                food.m_38705_(Math.max(0, food.m_38702_() - cost));
            }
            case CUSTOM, CUSTOM_POOL, COOLDOWN_ONLY, ITEM -> {
                // Handled above.
            }
        }
    }

    private static boolean hasEnoughItem(Player player, ClassCoreItem.ItemCostConfig itemCost) {
        Item item = resolveItem(itemCost.itemId());
        if (item == null) {
            return false;
        }
        // The configured amount is raised to at least 1, the same floor that consumeItem uses.
        return player.m_150109_().m_18947_(item) >= Math.max(1, itemCost.amount());
    }

    private static void consumeItem(Player player, ClassCoreItem.ItemCostConfig itemCost) {
        Item item = resolveItem(itemCost.itemId());
        if (item == null) {
            return;
        }
        int remaining = Math.max(1, itemCost.amount());
        Inventory inventory = player.m_150109_();
        // Walks the inventory slots in index order, shrinking each matching stack until the amount
        // is taken. For example, an amount of 5 against stacks of 3 and 4 takes 3, then 2.
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack candidate = inventory.m_8020_(i);
            if (candidate.m_41619_() || candidate.m_41720_() != item) {
                continue;
            }
            int removed = Math.min(remaining, candidate.m_41613_());
            candidate.m_41774_(removed);
            remaining -= removed;
        }
    }

    private static Item resolveItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        // A null id from parsing is treated like a missing item.
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) {
            return null;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // A lookup equal to Items.f_41852_ is also treated as no item.
        return item == Items.f_41852_ ? null : item;
    }

    private static int resolveCost(ItemStack stack, int slotIndex, AbstractSpell baseSpell, int spellLevel) {
        float configured = ClassCoreItem.getAmountForSlot(stack, slotIndex);
        // -1 means no amount configured: fall back to the spell's own mana cost.
        if (configured == -1.0F) {
            return baseSpell.getManaCost(spellLevel);
        }
        // Other values are rounded to the nearest int, e.g. 2.5 becomes 3 and 2.4 becomes 2.
        return Math.round(configured);
    }

    private static SlotLookup findSlot(Player player, String spellId) {
        for (InteractionHand hand : InteractionHand.values()) {
            SlotLookup found = trySlotLookup(player.m_21120_(hand), spellId);
            if (found != null) {
                return found;
            }
        }
        // Any Throwable from the Curios lookup is caught, so the spell counts as not from a class
        // core.
        try {
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player).resolve();
            if (opt.isPresent()) {
                IItemHandlerModifiable equipped = opt.get().getEquippedCurios();
                for (int i = 0; i < equipped.getSlots(); i++) {
                    SlotLookup found = trySlotLookup(equipped.getStackInSlot(i), spellId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Curios lookup failed; treat as not found.
        }
        return null;
    }

    private static SlotLookup trySlotLookup(ItemStack stack, String spellId) {
        if (!(stack.m_41720_() instanceof ClassCoreItem) || !ISpellContainer.isSpellContainer(stack)) {
            return null;
        }
        List<AbstractSpell> spells = SpellContainerReflection.allSpellsInOrder(stack);
        // The index i is the spell's position in container order, and it keys all per-slot data:
        // resource, cooldown, cost and pool. Null entries still use up an index, so later slots
        // keep their positions.
        for (int i = 0; i < spells.size(); i++) {
            AbstractSpell spell = spells.get(i);
            if (spell == null) {
                continue;
            }
            if (spell.getSpellId().equals(spellId)) {
                ClassCoreResource resource = ClassCoreItem.getResourceForSlot(stack, i);
                return new SlotLookup(stack, i, resource);
            }
        }
        return null;
    }

    /**
     * Holds the matched stack itself, so onCast writes cooldown and pool state back into that same
     * stack.
     */
    private record SlotLookup(ItemStack stack, int slotIndex, ClassCoreResource resource) {
    }
}
