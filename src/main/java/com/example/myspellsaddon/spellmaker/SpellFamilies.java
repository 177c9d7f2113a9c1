/*
 * Groups shipped spells into variant families using static lookup tables keyed by spell id. The
 * static initializer fills the tables once at class load through family(), which takes a family
 * name, a shared blurb and alternating id/hint arguments. The public accessors then read those
 * tables by a template's id. A spell with no family gets null from familyOf and hintOf, and
 * Integer.MAX_VALUE from order.
 */
package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Variant families — every shipping spell that is a parameter permutation of the
 *  same core design carries a family name plus a one-line hint of what THIS variant
 *  does differently. */
public final class SpellFamilies {
    /**
     * One entry per spell id, holding the family it belongs to and what sets this variant apart.
     */
    public record Member(String family, String hint) {}

    /**
     * Spell id to membership; if an id is registered twice, the later put replaces the earlier
     * membership.
     */
    private static final Map<String, Member> BY_ID = new HashMap<>();
    /**
     * Spell id to its position in one running count across all families, so order() can sort
     * spells from different families together.
     */
    private static final Map<String, Integer> ORDER = new HashMap<>();
    /**
     * Linked so family blurbs keep the order in which the families were registered.
     */
    private static final Map<String, String> FAMILY_BLURB = new LinkedHashMap<>();

    private SpellFamilies() {}

    private static void family(String name, String blurb,
                               String... pairs) {
        FAMILY_BLURB.put(name, blurb);
        // Reads the varargs two at a time as (id, hint) pairs; an odd trailing id fails the i + 1
        // < length test and is dropped, e.g. with 3 strings only pairs[0] and pairs[1] are used.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            BY_ID.put(pairs[i], new Member(name, pairs[i + 1]));
            // The index is taken from the map size before the put, so the first id gets 0; the 11
            // Ring Channel ids get 0 to 10 and coral_reef_shatter gets 11.
            ORDER.put(pairs[i], ORDER.size());
        }
    }

    static {
        // The order of these calls, and of the pairs inside each, is the display order order()
        // returns.
        family("Ring Channel",
                "Channel to pulse block props around you on a timer - pick the pulse SHAPE.",
                "tremor_ring_channel", "Filled disk (baseline) - rubble + stagger",
                "inferno_ring_channel", "Expanding shockwave - hits once as it passes",
                "glacial_ring_channel", "Contracting ring - closes in on you",
                "void_ring_channel", "Two concentric rings at once",
                "blood_ring_channel", "Star outline",
                "toxic_ring_channel", "Spiral",
                "tempest_ring_channel", "Cross - 4 spokes",
                "dunestorm_ring_channel", "Rotating sweeping wedge",
                "voltaic_ring_channel", "Forward cone - follows your aim",
                "sanctified_ring_channel", "Random scatter of points",
                "spike_ring_channel", "Tall spike columns");

        family("Shotgun Burst",
                "One simultaneous spread of projectiles - pick the formation.",
                "coral_reef_shatter", "Wide cone from your hands - piercing",
                "dragon_scale_shrapnel", "Fanned piercing lines",
                "cursed_doubloon_storm", "Outward spray from a burst point",
                "tyrant_jaw_volley", "Wide arc that snaps shut",
                "cannon_broadside_volley", "Row of arcing shots from your side",
                "fossil_eruption_barrage", "Ground ring, then a wider 2nd ring",
                "raptor_pack_pounce", "Forward cone, then a tighter 2nd wave");

        family("Volley",
                "Several projectiles fired in a fixed pattern - pick the pattern.",
                "volley", "Arc up and rain down on an area",
                "cross_volley", "Parallel shots from a + or x",
                "lattice_volley", "Rectangular grid of shots",
                "wave_volley", "Row with sine-wave launch angles",
                "full_compass_volley", "3D fan that follows your look",
                "fan_volley", "Cone of piercing raycasts",
                "cascade_fan", "Fan that sweeps one shot at a time",
                "zigzag_volley", "Alternating left/right stream",
                "fan_burst", "Shot that sprays a row mid-flight",
                "overcharge_volley", "Stream that keeps speeding up",
                "volley_countdown", "Markers around a target fire in turn");

        family("Nova",
                "A burst outward from the caster - pick how it spreads.",
                "radial_nova", "Instant pop - no projectiles",
                "nova_burst", "Projectiles in every direction",
                "crystalline_nova", "3D ice-spike asterisk - freezes",
                "concussion_nova", "Repeats on an interval as you move");

        family("Wandering Bolt",
                "A piercing beam that bends mid-flight along a random path.",
                "wandering_bolt", "Never repeats the last path",
                "wandering_bolt_shufflebag", "Shuffle bag - every path before repeats");
    }

    /** Family name (e.g. "Ring Channel"), or null for an unfamilied spell. */
    public static String familyOf(SpellMakerTemplate t) {
        // Only the template's id is used, so any template sharing an id with a registered pair
        // resolves to that family.
        Member m = BY_ID.get(t.id());
        return m == null ? null : m.family();
    }

    /** The variant-specific difference, or null for an unfamilied spell. */
    public static String hintOf(SpellMakerTemplate t) {
        Member m = BY_ID.get(t.id());
        return m == null ? null : m.hint();
    }

    /** What every member of the family shares. */
    public static String blurb(String family) {
        // An unknown family yields an empty string rather than null, unlike familyOf and hintOf.
        return FAMILY_BLURB.getOrDefault(family, "");
    }

    /** Display-order key: members in registration order, unfamilied spells after. */
    public static int order(SpellMakerTemplate t) {
        // Integer.MAX_VALUE places every unregistered id after all registered ones when sorting
        // ascending.
        return ORDER.getOrDefault(t.id(), Integer.MAX_VALUE);
    }

    /**
     * These constants repeat the exact names passed to family() above and must stay in step with
     * them for blurb() lookups to find anything.
     */
    public static final String RING_CHANNEL = "Ring Channel";
    public static final String SHOTGUN_BURST = "Shotgun Burst";
    public static final String VOLLEY = "Volley";
    public static final String NOVA = "Nova";
    public static final String WANDERING_BOLT = "Wandering Bolt";
}
