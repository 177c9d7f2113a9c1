/*
 * Redirects part of the damage a linked ward takes onto the entity that linked it, for a limited
 * number of server ticks. link stores one entry per ward UUID in a static map, replacing any
 * earlier link of that ward. onServerTick counts every entry down once per tick and drops it at
 * zero. onLivingHurt looks up the hurt entity and splits the incoming amount between ward and
 * protector. The map is the only state, and it is shared by these three methods.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Centralny tracker linków opiekuńczych.
 *
 * Część obrażeń otrzymanych przez podopiecznego jest przekierowywana
 * na strażnika, dopóki link jest aktywny.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianLinkTracker {

    private GuardianLinkTracker() {}

    /** Linki: podopieczny → (UUID strażnika, procent redirectu, ticksRemaining). */
    private record LinkEntry(UUID protectorId, float redirectPercent, int[] ticksRemaining) {}

    private static final Map<UUID, LinkEntry> ACTIVE = new HashMap<>();

    /** Rejestrowanie linka. */
    public static void link(LivingEntity ward, LivingEntity caster, float redirectPercent, int durationTicks) {
        // A durationTicks below 1 is raised to 1, so every link lasts at least one tick.
        ACTIVE.put(ward.m_20148_(), new LinkEntry(
                caster.m_20148_(), redirectPercent, new int[]{ Math.max(1, durationTicks) }));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;
        // The counter is decremented before the test: a link made with 3 ticks is removed at the
        // end of the third server tick after it was made.
        ACTIVE.entrySet().removeIf(e -> --e.getValue().ticksRemaining()[0] <= 0);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity hurted = event.getEntity();
        LinkEntry entry = ACTIVE.get(hurted.m_20148_());
        if (entry == null) return;

        Level level = hurted.m_9236_();
        // When f_46443_ is set, nothing is redirected; past this check the level is cast to
        // ServerLevel so the protector can be found by its stored UUID.
        if (level.f_46443_) return;

        ServerLevel sl = (ServerLevel) level;
        Entity protectorEntity = sl.m_8791_(entry.protectorId());
        if (!(protectorEntity instanceof LivingEntity protector)) return;
        // Nothing is redirected when the protector's m_6084_ is false or when the ward is linked
        // to itself.
        if (!protector.m_6084_() || protector == hurted) return;

        float originalAmount = event.getAmount();
        // Example: 10 damage with redirectPercent 0.3 leaves 7 on the ward and sends 3 to the
        // protector; a percent of 0 or less leaves the event unchanged.
        float redirected = originalAmount * entry.redirectPercent();
        if (redirected <= 0f) return;

        // Zmniejsz obrażenia podopiecznego, zaaplikuj ich procent strażnikowi.
        event.setAmount(originalAmount - redirected);

        // The protector is hurt with a source built from the ward, not with the original event
        // source.
        DamageSource src = level.m_269111_().m_269104_(hurted, hurted);
        protector.m_6469_(src, redirected);
    }
}
