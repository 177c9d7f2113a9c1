/*
 * Lets entities with an active shield spend mana to absorb a share of incoming damage. activate
 * stores a clamped state per entity UUID, and deactivate removes it; no expiry exists here, so a
 * shield stays until it is deactivated or replaced. onLivingHurt reads that state, charges the
 * entity's Iron's Spellbooks magic data, and lowers the event amount by only what the spent mana
 * pays for.
 */
package com.example.myspellsaddon.entity.ai;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MagicalShieldManager {

    private record ShieldState(float absorbPercent, float manaCostPerDamage) {}

    private static final Map<UUID, ShieldState> ACTIVE_SHIELDS = new ConcurrentHashMap<>();

    private MagicalShieldManager() {}

    public static void activate(LivingEntity entity, float absorbPercent, float manaCostPerDamage) {
        // absorbPercent is clamped to 0..1 and the cost per damage point is floored at 0, so later
        // maths never sees negative rates.
        ACTIVE_SHIELDS.put(entity.m_20148_(), new ShieldState(
                Math.max(0f, Math.min(1f, absorbPercent)),
                Math.max(0f, manaCostPerDamage)
        ));
    }

    public static void deactivate(LivingEntity entity) {
        ACTIVE_SHIELDS.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        ShieldState state = ACTIVE_SHIELDS.get(event.getEntity().m_20148_());
        if (state == null || state.absorbPercent() <= 0f) return;
        if (event.getAmount() <= 0f) return;

        LivingEntity entity = event.getEntity();
        MagicData data;
        try {
            // If the magic data lookup throws a RuntimeException or returns null, the damage
            // passes through unchanged.
            data = MagicData.getPlayerMagicData(entity);
        } catch (RuntimeException ignored) {
            return;
        }
        if (data == null) return;

        float absorbed = event.getAmount() * state.absorbPercent();
        float manaCost = state.manaCostPerDamage() > 0f
                ? absorbed * state.manaCostPerDamage()
                : 0f;
        float availableMana = data.getMana();
        float manaSpent = Math.min(manaCost, availableMana);

        // Redukuj obrażenia proporcjonalnie do many którą faktycznie zapłaciłeś
        float actualAbsorb = state.manaCostPerDamage() > 0f
                ? manaSpent / state.manaCostPerDamage()
                : absorbed;

        if (actualAbsorb <= 0f) return;

        if (manaSpent > 0f) {
            data.addMana(-manaSpent);
        }

        // Clamped at 0 so the event never gets a negative amount.
        event.setAmount(Math.max(0f, event.getAmount() - actualAbsorb));
    }
}
