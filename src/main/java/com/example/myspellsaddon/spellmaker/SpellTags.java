/*
 * Gives each spell template a set of usage tags, worked out from its param keys and types,
 * category, cast type and display name by case-insensitive substring matching. of() computes the
 * set once per template id through compute() and caches it, so later calls return that same stored
 * set. compute() runs its rule blocks in a fixed order and adds into an insertion-ordered set, so
 * tags come out in ALL's order with the template's extra tags last. An extra tag that repeats a
 * derived tag collapses into one entry. If params() or castType() throws, the template is treated
 * as having no params, or as instant.
 */
package com.example.myspellsaddon.spellmaker;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Derived usage tags for a spell — computed from each template's structure
 * (params, category, cast type, name) so no per-spell data is needed. Extra tags
 * come from {@link SpellMakerTemplate#extraTags()}. The rules are broad
 * heuristics, not exclusive membership.
 */
public final class SpellTags {
    private SpellTags() {}

    /**
     * These strings are the display labels themselves, so renaming one changes what users see and
     * what extraTags() entries must match to merge.
     */
    public static final String AOE = "AoE";
    public static final String SINGLE_TARGET = "Single Target";
    public static final String MOBILITY = "Mobility";
    public static final String CROWD_CONTROL = "Crowd Control";
    public static final String SUPPORT = "Support";
    public static final String SUMMONS = "Summons";
    public static final String GROUND_ZONE = "Ground Zone";
    public static final String PROJECTILE = "Projectile";
    public static final String USES_ENTITY = "Uses Entity";
    public static final String USES_BLOCK = "Uses Block";
    public static final String CHANNEL = "Channel / Hold";
    public static final String TELEGRAPHED = "Telegraphed";
    public static final String AIM_GUIDED = "Aim-Guided";

    /** All system tags, in display order. */
    public static final List<String> ALL = List.of(
        AOE, SINGLE_TARGET, MOBILITY, CROWD_CONTROL, SUPPORT, SUMMONS,
        GROUND_ZONE, PROJECTILE, USES_ENTITY, USES_BLOCK, CHANNEL, TELEGRAPHED, AIM_GUIDED);

    /**
     * Keyed by template id, so two templates sharing an id share one tag set. Entries are never
     * removed.
     */
    private static final Map<String, Set<String>> CACHE = new ConcurrentHashMap<>();

    /** The template's derived tags plus its {@code extraTags()}. Cached by id. */
    public static Set<String> of(SpellMakerTemplate t) {
        // ConcurrentHashMap.computeIfAbsent stores at most one result per id even when callers
        // race.
        return CACHE.computeIfAbsent(t.id(), k -> compute(t));
    }

    /**
     * Matches substrings, not whole words: the needle "pin" hits a key such as "spinSpeed". Keys
     * are lowercased with Locale.ROOT, so every needle must already be lowercase.
     */
    private static boolean anyKey(List<ParamDef> params, String... needles) {
        for (ParamDef p : params) {
            String k = p.key().toLowerCase(Locale.ROOT);
            for (String n : needles) if (k.contains(n)) return true;
        }
        return false;
    }

    /**
     * Same substring rule applied to the display name, so "step" also matches any longer word
     * containing it.
     */
    private static boolean nameHas(SpellMakerTemplate t, String... needles) {
        String name = t.displayName().toLowerCase(Locale.ROOT);
        for (String n : needles) if (name.contains(n)) return true;
        return false;
    }

    private static Set<String> compute(SpellMakerTemplate t) {
        Set<String> tags = new LinkedHashSet<>();
        List<ParamDef> params;
        // Any Throwable from params() leaves the key- and type-based rules with nothing to match,
        // so only category, name, cast-type and extra-tag rules can then add tags.
        try { params = t.params(); } catch (Throwable e) { params = List.of(); }
        TemplateCategory cat = t.category();

        // ── AoE ──────────────────────────────────────────────────────────
        boolean radiusish = false;
        for (ParamDef p : params) {
            String k = p.key().toLowerCase(Locale.ROOT);
            // A key like "searchRadius" is kept out of AoE but still counts toward Single Target
            // below.
            if (k.contains("radius") && !k.contains("search")) { radiusish = true; break; }
        }
        // Rules are independent, so one template can carry both AoE and Single Target, e.g. keys
        // "radius" and "homingStrength".
        if (radiusish || cat == TemplateCategory.GROUND_EFFECTS) tags.add(AOE);

        // ── Single Target ────────────────────────────────────────────────
        if (cat == TemplateCategory.TARGET_REQUIRED
            || anyKey(params, "searchradius", "homing", "lockon")
            || nameHas(t, "homing", "mark", "execute", "execution")) tags.add(SINGLE_TARGET);

        // ── Mobility ─────────────────────────────────────────────────────
        if (cat == TemplateCategory.MOVEMENT || cat == TemplateCategory.RIDES
            || anyKey(params, "dash", "blink", "leap", "launch", "glide", "teleport")
            || nameHas(t, "dash", "blink", "leap", "step", "hop", "glide", "ride", "rail",
                       "swing", "charge", "grapple")) tags.add(MOBILITY);

        // ── Crowd control ────────────────────────────────────────────────
        if (cat == TemplateCategory.CONTROL
            || anyKey(params, "slow", "stun", "root", "freeze", "pull", "knockback",
                      "petrif", "snare", "stasis", "fling", "trap", "pin")
            || nameHas(t, "snare", "root", "stasis", "cage", "prison", "tether",
                       "petrify", "freeze", "grasp")) tags.add(CROWD_CONTROL);

        // ── Support ──────────────────────────────────────────────────────
        if (cat == TemplateCategory.SUPPORT || cat == TemplateCategory.DEFENSE
            || anyKey(params, "heal", "absorption", "shield", "buff", "cleanse", "resist", "regen")
            || nameHas(t, "heal", "mend", "ward", "shield", "cleanse", "sanct", "supply", "rally")) tags.add(SUPPORT);

        // ── Summons ──────────────────────────────────────────────────────
        if (cat == TemplateCategory.SUMMON
            || anyKey(params, "summon", "golem", "fiend", "minion")
            || nameHas(t, "summon", "turret", "sentinel", "golem", "totem", "decoy")) tags.add(SUMMONS);

        // ── Ground Zone ──────────────────────────────────────────────────
        if (cat == TemplateCategory.GROUND_EFFECTS
            || anyKey(params, "zone", "floor", "pool", "field")
            || nameHas(t, "floor", "zone", "field", "pool", "ground")) tags.add(GROUND_ZONE);

        // ── Projectile ───────────────────────────────────────────────────
        if (t.usesVisualOrEntity()) tags.add(PROJECTILE);

        // ── Uses Entity / Uses Block ─────────────────────────────────────
        for (ParamDef p : params) {
            // An ENTITY param tags Uses Entity whatever its key. Uses Block needs an ITEM param
            // whose key contains "block", e.g. "blockItem".
            if (p.type() == ParamType.ENTITY) tags.add(USES_ENTITY);
            if (p.type() == ParamType.ITEM && p.key().toLowerCase(Locale.ROOT).contains("block")) {
                tags.add(USES_BLOCK);
            }
        }

        // ── Channel / Hold ───────────────────────────────────────────────
        boolean nonInstant;
        // If castType() throws, the cast counts as instant, so only the CHANNELING or HOLD_TO_CAST
        // category can then add Channel.
        try { nonInstant = t.castType() != CastType.INSTANT; } catch (Throwable e) { nonInstant = false; }
        if (nonInstant || cat == TemplateCategory.CHANNELING
            || cat == TemplateCategory.HOLD_TO_CAST) tags.add(CHANNEL);

        // ── Telegraphed ──────────────────────────────────────────────────
        if (anyKey(params, "warning", "countdown", "windup", "telegraph", "fuse")) tags.add(TELEGRAPHED);

        // ── Aim-Guided ───────────────────────────────────────────────────
        if (cat == TemplateCategory.DRAWN || nameHas(t, "steer", "guided", "conduct")) tags.add(AIM_GUIDED);

        // ── Template-provided extra tags ─────────────────────────────────
        tags.addAll(t.extraTags());
        // This set becomes the cached value that of() hands back for the id.
        return tags;
    }
}
