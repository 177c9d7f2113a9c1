package com.example.myspellsaddon.spellmaker;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The visual placement of an entity-bearing effect: how the entity is oriented (facing) and
 * nudged (free rotation offsets). Default ({@link #DEFAULT}) leaves the generator's own orientation untouched.
 */
public record VisualTransform(VisualTransform.Facing facing, float pitch, float yaw, float roll) {

    public enum Facing {
        AUTO("Auto"),
        BILLBOARD("Billboard"),
        FLAT("Flat"),
        FOLLOW("Follow Motion"),
        FIXED("Fixed");

        public final String label;

        Facing(String label) {
            this.label = label;
        }

        /** Safe parse by label or enum name — unknown falls back to AUTO. */
        public static Facing byLabel(String s) {
            for (Facing f : values()) {
                // A null input matches nothing and falls through to AUTO.
                if (f.label.equalsIgnoreCase(s) || f.name().equalsIgnoreCase(s)) {
                    return f;
                }
            }
            return AUTO;
        }
    }

    /** ENUM choices — label i matches {@link Facing} ordinal i. */
    public static final String[] FACING_LABELS = {"Auto", "Billboard", "Flat", "Follow Motion", "Fixed"};

    public static final VisualTransform DEFAULT = new VisualTransform(Facing.AUTO, 0, 0, 0);

    /** ItemStack NBT keys of a storable {@link VisualTransform} (see {@link #writeTo}/{@link #of}). */
    public static final String FACING_TAG = "MsaVisualFacing";
    public static final String PITCH_TAG = "MsaVisualPitch";
    public static final String YAW_TAG = "MsaVisualYaw";
    public static final String ROLL_TAG = "MsaVisualRoll";

    /** Whether this only carries the default orientation (no facing override, no rotation). */
    public boolean isDefault() {
        // Angles are compared exactly; 360 would be wrapped to 0 by read, but a record built
        // directly with 360 is not default.
        return facing == Facing.AUTO && pitch == 0 && yaw == 0 && roll == 0;
    }

    /** Whether this rotates the generator's shape (anything but a pure facing override). */
    public boolean hasOffsets() {
        return pitch != 0 || yaw != 0 || roll != 0;
    }

    /**
     * The Visual-Transform param set. {@code tag} prefixes the param names; {@code label} is the
     * display prefix of each param's label.
     */
    public static List<ParamDef> params(String tag, String label) {
        return List.of(
                new ParamDef(tag + "Facing", ParamType.FACING, "Auto", label + " Facing"),
                ParamDef.floatParam(tag + "RotPitch", 0, label + " Pitch (deg)"),
                ParamDef.floatParam(tag + "RotYaw", 0, label + " Yaw (deg)"),
                ParamDef.floatParam(tag + "RotRoll", 0, label + " Roll (deg)"));
    }

    /**
     * Reads a transform from {@code values} at the given prefix
     * ({@code prefix + "Facing"} / {@code "RotPitch"} / {@code "RotYaw"} / {@code "RotRoll"}). Degrees; null-safe.
     */
    public static VisualTransform read(ParamValues values, String prefix) {
        if (values == null) {
            return DEFAULT;
        }
        return new VisualTransform(
                Facing.byLabel(values.getString(prefix + "Facing", "Auto")),
                wrap(values.getFloat(prefix + "RotPitch", 0)),
                wrap(values.getFloat(prefix + "RotYaw", 0)),
                wrap(values.getFloat(prefix + "RotRoll", 0)));
    }

    /** Keeps the angle finite and within one turn. */
    private static float wrap(float degrees) {
        // Java's % keeps the sign: 370 gives 10, -370 gives -10, so the result lies in (-360,
        // 360).
        return Float.isFinite(degrees) ? degrees % 360f : 0f;
    }

    /**
     * Stores this transform's facing and rotation onto {@code stack}, to be read back by {@link #of}.
     * For the default transform any previously stored values are removed instead.
     */
    public void writeTo(ItemStack stack) {
        CompoundTag existing = stack.m_41783_();
        if (isDefault()) {
            if (existing != null) {
                // Removes only these keys; the rest of the tag, even if it ends up empty, is left
                // on the stack.
                existing.m_128473_(FACING_TAG);
                existing.m_128473_(PITCH_TAG);
                existing.m_128473_(YAW_TAG);
                existing.m_128473_(ROLL_TAG);
            }
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // Stored as a byte ordinal, so reordering Facing changes what already-saved stacks read
        // back as.
        tag.m_128344_(FACING_TAG, (byte) facing.ordinal());
        tag.m_128350_(PITCH_TAG, pitch);
        tag.m_128350_(YAW_TAG, yaw);
        tag.m_128350_(ROLL_TAG, roll);
    }

    /**
     * Reads the transform written onto {@code stack} via {@link #writeTo}; {@link #DEFAULT}
     * when none is present.
     */
    public static VisualTransform of(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        // The facing key alone marks a stored transform; missing angle keys read as 0.
        if (tag == null || !tag.m_128441_(FACING_TAG)) {
            return DEFAULT;
        }
        Facing[] all = Facing.values();
        byte ordinal = tag.m_128445_(FACING_TAG);
        // Out-of-range ordinals fall back to AUTO instead of throwing.
        Facing f = (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : Facing.AUTO;
        // Stored angles are not wrapped again here.
        return new VisualTransform(f, tag.m_128457_(PITCH_TAG), tag.m_128457_(YAW_TAG), tag.m_128457_(ROLL_TAG));
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s p%.0f y%.0f r%.0f", facing.label, pitch, yaw, roll);
    }
}
