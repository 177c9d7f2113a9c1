package com.example.myspellsaddon.spellmaker;

public enum ParamType {
    /**
     * Constant names may be stored or compared by name, so renaming one can break data that uses
     * it.
     */
    FLOAT, INT, ITEM, ENTITY, PARTICLE, SCHOOL, BOOLEAN,
    /** Registry id of a mob effect. */
    MOB_EFFECT,
    /** Id of an effect pattern. */
    PATTERN,
    /** Flight mode for projectile spells. */
    FLIGHT_PATTERN,
    /** Id of another spell. */
    SPELL_ID,
    /** Registry id of a sound event. */
    SOUND,
    /** Model id from the ModelCatalog. */
    MODEL,
    /** Facing direction. */
    FACING,
    /** Beam display style. */
    BEAM_STYLE,
    /** Color value. */
    COLOR
}
