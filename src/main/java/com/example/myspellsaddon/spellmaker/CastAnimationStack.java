/*
 * Keeps an ordered list of cast animation entries inside a ParamValues map, using only raw string
 * keys. The comma list under STACK_KEY fixes the order, and each id in it owns three suffixed
 * fields for animation, delay and stop tick. add takes new ids from a counter that only grows, so
 * a removed id is not handed out again. Readers fall back to instant_cast and zero ticks for any
 * field that is missing.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiny storage helper for cast animation entries.
 *
 * Entries are kept under raw ParamValues keys plus a comma-separated id list:
 *
 *   castAnimationStack = "anim#0,anim#1"
 *   anim#0__animation = "instant_cast"
 *   anim#0__delayTicks = 0
 *   anim#0__stopAtTick = 0
 */
public final class CastAnimationStack {

    public static final String STACK_KEY = "castAnimationStack";
    /**
     * Next number used by add. Nothing here decrements it, so ids stay unique even after entries
     * are removed.
     */
    private static final String NEXT_SEQ_KEY = "castAnimationStackSeq";

    private static final String ANIM_SUFFIX = "__animation";
    private static final String DELAY_SUFFIX = "__delayTicks";
    private static final String STOP_SUFFIX = "__stopAtTick";

    public record Entry(String instanceKey, String animationId, int delayTicks, int stopAtTick) {}

    private CastAnimationStack() {
    }

    /**
     * Splits the list on commas and drops blank pieces, so "anim#0,,anim#1" gives two keys. A
     * blank or absent list gives an immutable empty list, which is why add and remove copy the
     * result before changing it.
     */
    public static List<String> instanceKeys(ParamValues values) {
        String raw = values.getString(STACK_KEY, "");
        if (raw.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        for (String key : raw.split(",")) {
            if (!key.isBlank()) out.add(key);
        }
        return out;
    }

    public static List<Entry> entries(ParamValues values) {
        List<Entry> out = new ArrayList<>();
        for (String key : instanceKeys(values)) {
            out.add(new Entry(
                    key,
                    values.getString(key + ANIM_SUFFIX, "instant_cast"),
                    values.getInt(key + DELAY_SUFFIX, 0),
                    values.getInt(key + STOP_SUFFIX, 0)));
        }
        return out;
    }

    public static String firstAnimationId(ParamValues values) {
        List<String> keys = instanceKeys(values);
        return keys.isEmpty()
                ? "instant_cast"
                : values.getString(keys.get(0) + ANIM_SUFFIX, "instant_cast");
    }

    /**
     * Example: with the counter at 2 and the list "anim#0", this stores counter 3 and list
     * "anim#0,anim#2". It then gives anim#2 the animation, with delay and stop set to 0, and
     * returns "anim#2".
     */
    public static String add(ParamValues values, String animationId) {
        int seq = values.getInt(NEXT_SEQ_KEY, 0);
        String key = "anim#" + seq;
        values.setRaw(NEXT_SEQ_KEY, String.valueOf(seq + 1));

        List<String> keys = new ArrayList<>(instanceKeys(values));
        keys.add(key);
        values.setRaw(STACK_KEY, String.join(",", keys));
        values.setRaw(key + ANIM_SUFFIX, animationId);
        values.setRaw(key + DELAY_SUFFIX, "0");
        values.setRaw(key + STOP_SUFFIX, "0");
        return key;
    }

    /**
     * Only the first matching id leaves the list. Its suffixed fields stay stored but are no
     * longer read, because entries walks only the listed ids. An unknown id leaves the list
     * unchanged, but the list is still written back.
     */
    public static void remove(ParamValues values, String instanceKey) {
        List<String> keys = new ArrayList<>(instanceKeys(values));
        keys.remove(instanceKey);
        values.setRaw(STACK_KEY, String.join(",", keys));
    }

    public static void setAnimation(ParamValues values, String instanceKey, String animationId) {
        values.setRaw(instanceKey + ANIM_SUFFIX, animationId);
    }

    /**
     * Negative input is clamped, so -5 is stored as 0.
     */
    public static void setDelay(ParamValues values, String instanceKey, int ticks) {
        values.setRaw(instanceKey + DELAY_SUFFIX, String.valueOf(Math.max(0, ticks)));
    }

    public static void setStopAtTick(ParamValues values, String instanceKey, int ticks) {
        values.setRaw(instanceKey + STOP_SUFFIX, String.valueOf(Math.max(0, ticks)));
    }
}
