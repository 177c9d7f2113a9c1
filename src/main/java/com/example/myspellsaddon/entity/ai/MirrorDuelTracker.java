/*
 * Reflects a share of the damage dealt by marked attackers back onto themselves for a limited
 * time. mark stores a per-UUID entry with a tick countdown, and isMarked lets other code query it.
 * onServerTick counts entries down and drops expired ones. onLivingHurt applies the reflected
 * damage, then spawns particles and plays a sound. A second set, CURRENTLY_MIRRORING, holds
 * attackers whose reflected hit is being applied right now, so a nested hurt event caused by that
 * hit is not reflected again.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracker pojedynku lustrzanego.
 *
 * Gdy oznaczony atakujący zada obrażenia, otrzymuje ich część z powrotem.
 * Re-entrancja jest blokowana przez CURRENTLY_MIRRORING.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MirrorDuelTracker {

    private MirrorDuelTracker() {}

    /**
     * The countdown is a one-element array so it can be decremented inside an otherwise immutable
     * record.
     */
    private record DuelEntry(float reflectPercent, int[] ticksRemaining) {}

    private static final Map<UUID, DuelEntry> ACTIVE = new HashMap<>();

    /** Atakujący, którym właśnie zadajemy odbite obrażenia. */
    private static final Set<UUID> CURRENTLY_MIRRORING = new HashSet<>();

    public static void mark(LivingEntity player, float reflectPercent, int durationTicks) {
        // Marking again replaces the entry and restarts the countdown; a duration below 1 becomes
        // 1.
        ACTIVE.put(player.m_20148_(), new DuelEntry(
                reflectPercent, new int[]{ Math.max(1, durationTicks) }));
    }

    public static boolean isMarked(LivingEntity entity) {
        // A null entity yields false instead of an exception.
        return entity != null && ACTIVE.containsKey(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;
        // Same countdown as the other trackers: an entry with 1 tick left is removed at the end of
        // the next server tick.
        ACTIVE.entrySet().removeIf(e -> --e.getValue().ticksRemaining()[0] <= 0);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only damage whose m_7639_ entity is a LivingEntity is considered; that entity, not the
        // hurt one, is checked for a mark.
        if (!(source.m_7639_() instanceof LivingEntity attacker)) return;

        DuelEntry entry = ACTIVE.get(attacker.m_20148_());
        if (entry == null) return;

        // Re-entrancja — nie nakładaj drugiego lustra na sam atak refleksu.
        if (CURRENTLY_MIRRORING.contains(attacker.m_20148_())) return;

        // Example: 8 damage with reflectPercent 0.25 sends 2 back to the attacker; a percent of 0
        // or less reflects nothing.
        float attackAmount = event.getAmount() * entry.reflectPercent();
        if (attackAmount <= 0f) return;

        // The UUID is added before the reflected hit and removed in finally, so it is cleared even
        // if m_6469_ throws and the attacker is not left permanently unreflectable.
        CURRENTLY_MIRRORING.add(attacker.m_20148_());
        try {
            DamageSource mirroredSrc = attacker.m_9236_().m_269111_().m_269104_(attacker, attacker);
            attacker.m_6469_(mirroredSrc, attackAmount);
        } finally {
            CURRENTLY_MIRRORING.remove(attacker.m_20148_());
        }

        // Efekt wizualny i dźwięk refleksu.
        if (attacker.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123808_,
                    attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.6, attacker.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.05);
            sl.m_6263_(null,
                    attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.HOSTILE, 0.7f, 1.4f);
        }
    }
}
