/*
 * Exposes each animation as a stable lowercase id that a template can store as a string. ALL fixes
 * the order of those ids for display. displayName turns an id into a readable label, and holder
 * turns it back into the ISB constant. Both methods treat a missing id as instant_cast, so a value
 * that was never set reads and plays as instant cast.
 */
package com.example.myspellsaddon.spellmaker;

import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

/**
 * Names for ISB's AnimationHolder constants, so a spell template can expose them as plain
 * string ids and map the chosen id back to the live animation.
 */
public final class SpellAnimationIds {

    private SpellAnimationIds() {}

    /**
     * A new id needs an entry in ALL to be listed and a case in holder to play; without a case it
     * falls through to the instant-cast animation.
     */
    public static final String INSTANT_CAST = "instant_cast";
    public static final String CONTINUOUS_CAST = "continuous_cast";
    public static final String CHARGED_CAST = "charged_cast";
    public static final String LONG_CAST = "long_cast";
    public static final String CONTINUOUS_OVERHEAD = "continuous_overhead";
    public static final String SLASH = "slash";
    public static final String BOW_CHARGE = "bow_charge";
    public static final String CHARGE_WAVY = "charge_wavy";
    public static final String SELF_CAST = "self_cast";
    public static final String CHARGE_SPIT = "charge_spit";
    public static final String CHARGE = "charge";
    public static final String OVERHEAD_MELEE_SWING = "overhead_melee_swing";
    public static final String TOUCH_GROUND = "touch_ground";
    public static final String ONE_HANDED_HORIZONTAL_SWING = "one_handed_horizontal_swing";
    public static final String ONE_HANDED_VERTICAL_UPSWING = "one_handed_vertical_upswing";
    public static final String CHARGE_RAISED_HAND = "charge_raised_hand";
    public static final String STOMP = "stomp";
    public static final String PREPARE_CROSS_ARMS = "prepare_cross_arms";
    public static final String T_POSE = "t_pose";
    public static final String KNEELING_PRAYER = "kneeling_prayer";
    public static final String SELF_CAST_TWO_HANDS = "self_cast_two_hands";
    public static final String CONTINUOUS_CAST_ONE_HANDED = "continuous_cast_one_handed";
    public static final String THROW_SINGLE_ITEM = "throw_single_item";
    public static final String ONE_HANDED_RAY_CHARGE = "one_handed_ray_charge";
    /**
     * STOP has no case in holder, so holder(STOP) returns the instant-cast animation; only
     * displayName gives it special handling.
     */
    public static final String STOP = "stop";

    /** All animation ids, in order. */
    public static final String[] ALL = {
            INSTANT_CAST, CONTINUOUS_CAST, CHARGED_CAST, LONG_CAST, CONTINUOUS_OVERHEAD, SLASH,
            BOW_CHARGE, CHARGE_WAVY, SELF_CAST, CHARGE_SPIT, CHARGE, OVERHEAD_MELEE_SWING,
            TOUCH_GROUND, ONE_HANDED_HORIZONTAL_SWING, ONE_HANDED_VERTICAL_UPSWING, CHARGE_RAISED_HAND,
            STOMP, PREPARE_CROSS_ARMS, T_POSE, KNEELING_PRAYER, SELF_CAST_TWO_HANDS,
            CONTINUOUS_CAST_ONE_HANDED, THROW_SINGLE_ITEM, ONE_HANDED_RAY_CHARGE, STOP
    };

    /** Display name for an id - title-cased id (underscores to spaces). */
    public static String displayName(String id) {
        // Null or blank ids get the same label as instant_cast, which matches how holder treats a
        // null id.
        if (id == null || id.isBlank()) return "Instant Cast";
        // STOP gets a fixed label instead of the plain title-cased "Stop".
        if (id.equals(STOP)) return "Stop / Cancel Animation";
        StringBuilder sb = new StringBuilder();
        // Example: "one_handed_ray_charge" splits into four parts and becomes "One Handed Ray
        // Charge". A leading, trailing or doubled underscore yields empty parts, which the next
        // line skips.
        for (String part : id.split("_")) {
            if (part.isEmpty()) continue;
            // The space is written only before the second and later words, so the label never
            // starts with a space.
            if (sb.length() > 0) sb.append(' ');
            // Only the first character of each part is upper-cased and the rest is kept as
            // written, so an id with capitals inside a word keeps them.
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /** Maps an id back to its live ISB AnimationHolder - unknown or instant_cast falls back to instant_cast. */
    public static AnimationHolder holder(String id) {
        // Null is replaced before the switch, because a switch on a null String throws
        // NullPointerException.
        return switch (id == null ? INSTANT_CAST : id) {
            case CONTINUOUS_CAST -> SpellAnimations.ANIMATION_CONTINUOUS_CAST;
            case CHARGED_CAST -> SpellAnimations.ANIMATION_CHARGED_CAST;
            case LONG_CAST -> SpellAnimations.ANIMATION_LONG_CAST;
            case CONTINUOUS_OVERHEAD -> SpellAnimations.ANIMATION_CONTINUOUS_OVERHEAD;
            case SLASH -> SpellAnimations.SLASH_ANIMATION;
            case BOW_CHARGE -> SpellAnimations.BOW_CHARGE_ANIMATION;
            case CHARGE_WAVY -> SpellAnimations.CHARGE_WAVY_ANIMATION;
            case SELF_CAST -> SpellAnimations.SELF_CAST_ANIMATION;
            case CHARGE_SPIT -> SpellAnimations.CHARGE_SPIT_ANIMATION;
            case CHARGE -> SpellAnimations.CHARGE_ANIMATION;
            case OVERHEAD_MELEE_SWING -> SpellAnimations.OVERHEAD_MELEE_SWING_ANIMATION;
            case TOUCH_GROUND -> SpellAnimations.TOUCH_GROUND_ANIMATION;
            case ONE_HANDED_HORIZONTAL_SWING -> SpellAnimations.ONE_HANDED_HORIZONTAL_SWING_ANIMATION;
            case ONE_HANDED_VERTICAL_UPSWING -> SpellAnimations.ONE_HANDED_VERTICAL_UPSWING_ANIMATION;
            case CHARGE_RAISED_HAND -> SpellAnimations.CHARGE_RAISED_HAND;
            case STOMP -> SpellAnimations.STOMP;
            case PREPARE_CROSS_ARMS -> SpellAnimations.PREPARE_CROSS_ARMS;
            case T_POSE -> SpellAnimations.CAST_T_POSE;
            case KNEELING_PRAYER -> SpellAnimations.CAST_KNEELING_PRAYER;
            case SELF_CAST_TWO_HANDS -> SpellAnimations.SELF_CAST_TWO_HANDS;
            case CONTINUOUS_CAST_ONE_HANDED -> SpellAnimations.ANIMATION_CONTINUOUS_CAST_ONE_HANDED;
            case THROW_SINGLE_ITEM -> SpellAnimations.THROW_SINGLE_ITEM;
            case ONE_HANDED_RAY_CHARGE -> SpellAnimations.ONE_HANDED_RAY_CHARGE;
            // Reached by INSTANT_CAST itself, by STOP, and by any id with no case above, including
            // misspelled or stale stored values.
            default -> SpellAnimations.ANIMATION_INSTANT_CAST;
        };
    }
}
