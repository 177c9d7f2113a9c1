package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes Spell Maker particle sends through one place so they can be recoloured
 * and so the cast's extra particles can be spread out afterwards.
 *
 * <p>{@link #send} recolours dust/spell particles to the cast's
 * {@code particle{Slot}Color} param, and <b>records</b> every call that runs under a
 * {@link SpellCastContext} whose {@code extraParticleCount} is {@code > 0}. At the end
 * of each server tick up to {@value #POINTS_PER_TICK} evenly spaced recorded points per
 * cast fire the cast's extra particle slots.
 *
 * <p>Casts with the default {@code extraParticleCount} of 0 only pay for one
 * {@code SpellCastContext.current()} and one {@code getInt} lookup per send.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellParticles {

    /** How many of a cast's recorded points get re-fired each server tick. */
    private static final int POINTS_PER_TICK = 6;
    /** Safety cap on points kept per cast. */
    private static final int MAX_RECORDED = 512;

    /** One cast's recorded extra-particle points for the current tick. */
    private record Pending(ServerLevel level, List<double[]> points) {}

    /** Keyed by the cast's {@link ParamValues} identity; cleared every server tick. */
    private static final Map<ParamValues, Pending> PENDING = new IdentityHashMap<>();

    /**
     * Casts that run their own extra-particle burst. Their sends are not recorded by
     * {@link #record}, so the extras don't fire twice. Weakly keyed.
     */
    private static final Set<ParamValues> BURST_HANDLED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Re-entrancy depth for the deferred firer, so a replayed call isn't re-recorded. */
    private static int suppressed = 0;

    private SpellParticles() {}

    /**
     * Recolour when the cast sets a particle colour, otherwise send as-is, and
     * record the call for the extra-particle spread.
     */
    public static <T extends ParticleOptions> int send(ServerLevel level, T particle, double x, double y, double z,
                                                       int count, double dx, double dy, double dz, double speed) {
        // Only the two particle types passed the cast's colour go through the tinting path; every
        // other type goes straight to the plain send.
        if (particle == ParticleTypes.f_123811_ || particle == ParticleTypes.f_123770_) {
            int tinted = sendColoredEffect(level, particle, x, y, z, count, dx, dy, dz);
            // A non-negative result means the tinted path already emitted, so the call is recorded
            // once here and the plain send below is skipped.
            if (tinted >= 0) { record(level, x, y, z); return tinted; }
        }
        int sent = level.m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
        // Recording happens after the send on both paths, so a replay under withoutRecording sends
        // but never adds points.
        record(level, x, y, z);
        return sent;
    }

    /** Like {@link #send}, but runs under {@code values}' cast context when it isn't already the current one. */
    public static <T extends ParticleOptions> int sendFor(ParamValues values, ServerLevel level, T particle, double x,
                                                          double y, double z, int count, double dx, double dy,
                                                          double dz, double speed) {
        // Binding the context only when it differs avoids nesting a run for the same cast; a null
        // values sends under whatever context is already current.
        if (values != null && SpellCastContext.current() != values) {
            // A one-element array lets the lambda hand back the sent count, since a captured local
            // must be effectively final.
            int[] sent = new int[1];
            SpellCastContext.run(values, () -> sent[0] = send(level, particle, x, y, z, count, dx, dy, dz, speed));
            return sent[0];
        }
        return send(level, particle, x, y, z, count, dx, dy, dz, speed);
    }

    /**
     * Emit {@code count} (clamped to 1..64) particles tinted with the cast's
     * {@code particle{Slot}Color}, scattered by a gaussian offset scaled by
     * {@code dx/dy/dz}. Returns the particles emitted, or {@code -1} when no colour is
     * set (the caller then falls through to the plain send).
     */
    private static <T extends ParticleOptions> int sendColoredEffect(ServerLevel level, T particle,
                                                                     double x, double y, double z, int count, double dx, double dy, double dz) {
        ParamValues vals = SpellCastContext.current();
        // The key reads the slot bound by withSlot, so slot 1 reads "particleColor" and slot "2"
        // reads "particle2Color".
        String hex = vals == null ? "" : vals.getString("particle" + slot + "Color", "");
        if (hex.isEmpty()) return -1;
        int rgb = BeamFx.parseColor(hex, 0xFFFFFF);
        // Splits packed 0xRRGGBB into 0..1 channels; 0xFF8000 gives r=1.0, g≈0.502, b=0.0.
        double r = ((rgb >> 16) & 0xFF) / 255.0, g = ((rgb >> 8) & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        // A count of 0 or below still emits one particle, and anything above 64 is capped at 64.
        int emitted = Math.max(1, Math.min(64, count));
        for (int i = 0; i < emitted; i++) {
            // count=0 makes the offset arguments carry the colour, so each particle is sent on its own
            // with a randomised origin instead.
            level.m_8767_(particle, x + level.f_46441_.m_188583_() * dx,
                    y + level.f_46441_.m_188583_() * dy,
                    z + level.f_46441_.m_188583_() * dz, 0, r, g, b, 1.0);
        }
        return emitted;
    }

    /** The particle slot in scope (set by {@link #withSlot}); "" for slot 1. */
    private static String slot = "";

    /** Run {@code burst} with the given particle slot bound, so {@link #sendColoredEffect} reads its colour. */
    static void withSlot(String newSlot, Runnable burst) {
        // Saving and restoring the prior slot lets withSlot calls nest; the finally block restores
        // it even when the burst throws.
        String prior = slot;
        slot = newSlot;
        try { burst.run(); } finally { slot = prior; }
    }

    /**
     * Mark {@code values}' cast as handling its own extra-particle burst (see
     * {@link #BURST_HANDLED}) and drop any points already buffered for it.
     */
    static void markBurstHandled(ParamValues values) {
        if (values != null) {
            // Adding before removing stops later sends for this cast from being recorded again and
            // refilling the buffer this tick.
            BURST_HANDLED.add(values);
            PENDING.remove(values);
        }
    }

    /** Run a deferred fire without recording it. */
    static void withoutRecording(Runnable burst) {
        // A counter rather than a flag, so nested withoutRecording calls only resume recording
        // once the outermost one returns.
        suppressed++;
        try { burst.run(); } finally { suppressed--; }
    }

    /** Direct-player send. */
    public static <T extends ParticleOptions> boolean send(ServerLevel level, ServerPlayer player, T particle,
                                                           boolean longDistance, double x, double y, double z,
                                                           int count, double dx, double dy, double dz, double speed) {
        return level.m_8624_(player, particle, longDistance, x, y, z, count, dx, dy, dz, speed);
    }

    /** Record this particle call into the current cast's points (only casts with extra particles). */
    private static void record(ServerLevel level, double x, double y, double z) {
        // Replays from onServerTick run with suppressed above zero; recording them would make the
        // extras feed their own points.
        if (suppressed > 0) return; // a deferred replay
        ParamValues vals = SpellCastContext.current();
        if (vals == null) return;
        if (BURST_HANDLED.contains(vals)) return; // the cast runs its own burst
        if (vals.getInt("extraParticleCount", 0) <= 0) return; // default — nothing to spread
        Pending pending = PENDING.get(vals);
        // A send in a different level starts a fresh list, so all points in one Pending belong to
        // the level they are fired in.
        if (pending == null || pending.level() != level) {
            pending = new Pending(level, new ArrayList<>());
            PENDING.put(vals, pending);
        }
        // Points past MAX_RECORDED are dropped, not rotated, so a long tick keeps its first 512
        // positions.
        if (pending.points().size() < MAX_RECORDED) pending.points().add(new double[]{x, y, z});
    }

    /** Fire each cast's extra particle slots at up to {@value #POINTS_PER_TICK} evenly spaced recorded points. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase fires, so every send made during the tick has already been recorded.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        // The entries are copied and the map cleared before firing, so anything touching PENDING
        // during the replay can't disturb this loop.
        List<Map.Entry<ParamValues, Pending>> active = new ArrayList<>(PENDING.entrySet());
        PENDING.clear(); // the next tick starts a fresh recording
        withoutRecording(() -> {
            for (Map.Entry<ParamValues, Pending> entry : active) {
                List<double[]> pts = entry.getValue().points();
                int emit = Math.min(POINTS_PER_TICK, pts.size());
                for (int i = 0; i < emit; i++) {
                    // Even stride over all recorded points; a single emit uses the latest one.
                    int idx = emit == 1 ? pts.size() - 1 : Math.round((float) (i * (pts.size() - 1)) / (emit - 1));
                    double[] p = pts.get(idx);
                    // Each point is caught separately, so one failing point neither skips the rest
                    // nor escapes into the server tick.
                    try { SpellMakerUtil.fireExtraParticleSlots(entry.getValue().level(), p[0], p[1], p[2], entry.getKey()); }
                    catch (RuntimeException ignored) { /* never let a particle hiccup kill the tick */ }
                }
            }
        });
    }
}
