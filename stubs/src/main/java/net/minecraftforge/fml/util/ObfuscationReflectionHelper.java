// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reads fields that are not public, by their name in the running game. */
public class ObfuscationReflectionHelper {
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            // The name is used as given, while Forge remaps it to the runtime name first.
            Field f = classToAccess.getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T) f.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to access field " + fieldName + " on " + classToAccess.getName(), e);
        }
    }
}
