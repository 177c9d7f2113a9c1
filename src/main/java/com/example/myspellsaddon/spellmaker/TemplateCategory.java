/*
 * Lists the fixed spell-template categories, each holding the human-readable name passed to its
 * constructor.
 */
package com.example.myspellsaddon.spellmaker;

/**
 * The categories spell templates are grouped under, each with its display name.
 */
public enum TemplateCategory {

    /**
     * Declaration order sets each constant's ordinal and the order values() returns, so inserting
     * or reordering constants shifts both.
     */
    MOVEMENT("Movement Skills"),
    RIDES("Rides & Vehicles (Seats, Swings, Launches)"),
    DRAWN("Drawn & Aim-Guided (Follows Your Look)"),
    ATTACK("Attack / Offense"),
    TARGET_REQUIRED("Target Required"),
    INSTANT_CAST("Instant Cast"),
    SUPPORT("Support & Healing"),
    DEFENSE("Defense (Shields, Walls & Counters)"),
    CONTROL("Crowd Control (Pulls, Holds & Snares)"),
    CURSES("Curses & Plagues (Spreading Debuffs)"),
    UTILITY("Utility (Buffs & Debuffs)"),
    CONSTELLATION("Constellations"),
    GEOMETRY("Geometry / Shapes & Patterns"),
    FRACTALS("Fractals & Recursion"),
    ORBITALS("Orbiting & Circling"),
    LASER("Lasers / Beams"),
    EXPLOSIVES("Bombs & Explosives"),
    DISASTERS("Natural Disasters (Storms, Waves, Eruptions)"),
    CHANCE("Chance & Chaos (Random Outcomes)"),
    SUMMON("Summons / Constructs"),
    MYTHIC("Mythic / Ultimate"),
    COMBO("Combos / Sequences"),
    TRICK_SHOT("Trick Shots (Boomerang, Bounce, Curve)"),
    UNIQUE("Unique / Gimmick"),
    ADVANCED("Advanced"),
    GROUND_EFFECTS("Ground Effects (Floor Traps & Hazards)"),
    BORDERLANDS("Borderlands-Inspired"),
    MELEE("Melee / Close Quarters"),
    CHANNELING("Channeling / Sustained"),
    HOLD_TO_CAST("Hold to Cast (Release to Stop)"),
    BOSS("Boss Mechanics (Raids & Dungeons)"),
    SIGNATURE("Signature Skills (Game & Anime Characters)");

    /**
     * Set once in the constructor and never changed. It is free text that may contain spaces,
     * ampersands, slashes and parentheses.
     */
    private final String displayName;

    TemplateCategory(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the text given at declaration, e.g. "Lasers / Beams" for LASER, unlike name(), which
     * returns "LASER".
     */
    public String displayName() {
        return displayName;
    }
}
