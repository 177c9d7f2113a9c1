/*
 * Each parameter a template declares has a key, a ParamType, a default kept as a string, and a
 * label. The factories turn typed defaults into text with String.valueOf, so floatParam with 2
 * stores "2.0" and boolParam with true stores "true". String-based factories pass the default
 * through unchanged. ENTITY, FLIGHT_PATTERN, FACING, BEAM_STYLE and COLOR have no factory here and
 * need the record constructor. ParamValues copies these defaults into value maps.
 */
package com.example.myspellsaddon.spellmaker;

public record ParamDef(String key, ParamType type, String defaultValue, String label) {
    /**
     * A default of 2.5f is stored as "2.5", which getFloat parses back.
     */
    public static ParamDef floatParam(String key, float defaultValue, String label) {
        return new ParamDef(key, ParamType.FLOAT, String.valueOf(defaultValue), label);
    }
    /**
     * ParamValues.getInt parses through float, so the stored "3" reads back as 3.
     */
    public static ParamDef intParam(String key, int defaultValue, String label) {
        return new ParamDef(key, ParamType.INT, String.valueOf(defaultValue), label);
    }
    public static ParamDef itemParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.ITEM, defaultValue, label);
    }
    public static ParamDef particleParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.PARTICLE, defaultValue, label);
    }
    public static ParamDef schoolParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.SCHOOL, defaultValue, label);
    }
    public static ParamDef boolParam(String key, boolean defaultValue, String label) {
        return new ParamDef(key, ParamType.BOOLEAN, String.valueOf(defaultValue), label);
    }

    public static ParamDef mobEffectParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.MOB_EFFECT, defaultValue, label);
    }

    public static ParamDef patternParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.PATTERN, defaultValue, label);
    }

    public static ParamDef spellIdParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.SPELL_ID, defaultValue, label);
    }

    public static ParamDef soundParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.SOUND, defaultValue, label);
    }

    public static ParamDef modelParam(String key, String defaultValue, String label) {
        return new ParamDef(key, ParamType.MODEL, defaultValue, label);
    }
}
