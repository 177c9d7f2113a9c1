package com.example.myspellsaddon.spellmaker;

import java.util.Collections;

/**
 * Delegates each key lookup to an inner ParamValues under the prefix
 * "<componentId>__" - lets two components that declare the same ParamDef key
 * coexist in one hybrid spell's values.
 *
 * Overrides getRaw/setRaw so the empty map handed to the super() constructor is never used.
 */
public class PrefixedParamValues extends ParamValues {
    private final ParamValues delegate;
    private final String prefix;

    public PrefixedParamValues(ParamValues delegate, String componentId) {
        // The base map stays empty; every read and write goes through the overridden accessors to
        // the delegate.
        super(Collections.emptyMap());
        this.delegate = delegate;
        // With component "fire_1" and key "damage", the stored key becomes "fire_1__damage".
        this.prefix = componentId + "__";
    }

    /** The component instance this view reads/writes - the prefix without its trailing "__". */
    public String instanceKey() { return prefix.substring(0, prefix.length() - 2); }

    @Override public String getRaw(String key, String def) { return delegate.getRaw(prefix + key, def); }
    @Override public void setRaw(String key, String value) { delegate.setRaw(prefix + key, value); }
}
