package com.example.myspellsaddon.spellmaker;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules a template reads its crafted values by, plain and under a hybrid component's prefix. */
class ParamValuesTest {

    @Test
    void valuesParseLenientlyAndFallBack() {
        ParamValues values = new ParamValues(new HashMap<>(Map.of("count", "2.6", "damage", "lots", "on", "TRUE")));
        // "2.6" rounds to 3 rather than truncating to 2.
        assertEquals(3, values.getInt("count", 1));
        // An unparseable value gives the default instead of failing.
        assertEquals(7f, values.getFloat("damage", 7f));
        assertEquals(5f, values.getFloat("missing", 5f));
        // Booleans parse ignoring case.
        assertEquals(true, values.getBoolean("on", false));
        // With the key missing and a default that is not a valid resource location, the result is
        // null.
        assertNull(new ParamValues(new HashMap<>()).getResourceLocation("id", "Not An Id"));
    }

    @Test
    void prefixedValuesKeepEachComponentApart() {
        ParamValues spell = new ParamValues(new HashMap<>());
        PrefixedParamValues first = new PrefixedParamValues(spell, "radial_nova#0");
        PrefixedParamValues second = new PrefixedParamValues(spell, "radial_nova#1");
        first.setRaw("damage", "4");
        second.setRaw("damage", "9");

        assertEquals(4f, first.getFloat("damage", 0f));
        assertEquals(9f, second.getFloat("damage", 0f));
        // The shared map holds the value under the prefix, "__" and the key.
        assertEquals("4", spell.getRaw("radial_nova#0__damage", null));
        assertEquals("radial_nova#1", second.instanceKey());
        // Written back and read again from the item tag, the prefixed keys survive as they are.
        assertEquals(9, new PrefixedParamValues(ParamValues.read(spell.write()), "radial_nova#1").getInt("damage", 0));
    }
}
