package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for spells that seat a carrier on a {@link SpellVisualProp}.
 */
public final class SpellSeats {

    private SpellSeats() {}

    // ── The two params every seat has ───────────────────────────────────────

    /** The {@code seatVisual} item + its {@code showSeat} toggle. */
    public static List<ParamDef> seatParams(String title, String subtitle) {
        return List.of(
                ParamDef.itemParam("seatVisual", title, subtitle),
                ParamDef.boolParam("showSeat", false, "Show the Seat (off = invisible)"));
    }

    // ── Building one ────────────────────────────────────────────────────────

    /**
     * Spawns the seat prop at the carrier's position, hides it unless {@code showSeat},
     * and mounts {@code carrier} onto it. Returns null if the mount failed — in which
     * case the prop is already discarded.
     *
     * <p>{@code lifetimeTicks} bounds the prop, in case nothing is ever released.
     */
    public static SpellVisualProp seat(ServerLevel level, LivingEntity carrier,
                                       ParamValues values, String defaultItem, int lifetimeTicks) {
        // Leave any current vehicle first.
        if (carrier.m_20159_()) carrier.m_8127_();

        SpellVisualProp prop = SpellVisualProp.spawn(level, carrier.m_20182_(), values,
                "seatVisual", defaultItem, lifetimeTicks);
        // The prop is hidden by default; it becomes visible only when showSeat is true.
        prop.m_6842_(!values.getBoolean("showSeat", false));
        place(prop, carrier, carrier.m_20182_(), carrier.m_20154_());

        // Forced mount; when it fails the prop is discarded so that no orphan seat lingers.
        if (!carrier.m_7998_(prop, true)) {
            prop.m_146870_();
            return null;
        }
        carrier.f_19789_ = 0;
        return prop;
    }

    // ── Following the carrier ───────────────────────────────────────────────

    /**
     * Holds {@code prop} under {@code carrier}'s feet at {@code carrierPos}, facing along
     * the horizontal part of {@code yawDirection}.
     */
    public static void place(SpellVisualProp prop, Entity carrier, Vec3 carrierPos, Vec3 yawDirection) {
        // Subtracts the seat's passenger offset and the carrier's own riding offset, so the
        // carrier's feet land on carrierPos; feetOf applies the inverse.
        double feetY = carrierPos.f_82480_ - prop.m_6048_() - carrier.m_6049_();
        // Pitch is zeroed by dropping y from the facing, so the seat only yaws; a vertical or null
        // facing leaves the rotation unchanged.
        prop.place(new Vec3(carrierPos.f_82479_, feetY, carrierPos.f_82481_),
                yawDirection == null ? null
                        : new Vec3(yawDirection.f_82479_, 0, yawDirection.f_82481_));
        // Reset fall distance while seated.
        carrier.f_19789_ = 0;
    }

    /** The carrier's feet, given the prop it is set on. */
    public static Vec3 feetOf(SpellVisualProp prop, Entity carrier) {
        return prop.m_20182_().m_82520_(0, prop.m_6048_() + carrier.m_6049_(), 0);
    }

    /** True while {@code carrier} is still riding {@code prop} and both are alive. */
    public static boolean isSeated(SpellVisualProp prop, Entity carrier) {
        return prop.m_6084_() && carrier.m_6084_() && carrier.m_20202_() == prop;
    }

    // ── Letting go ───────────────────────────────────────────────────────────

    /** Dismounts every rider, zeroes their fall distance, and discards the prop. */
    public static void release(SpellVisualProp prop) {
        if (prop == null) return;
        // The passengers are copied first, because dismounting changes the list while it is being
        // iterated.
        for (Entity rider : new ArrayList<>(prop.m_20197_())) {
            rider.m_8127_();
            rider.f_19789_ = 0;
        }
        prop.m_146870_();
    }
}
