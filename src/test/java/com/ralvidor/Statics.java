package com.ralvidor;

import java.lang.reflect.Field;

/** Clears a plug-in's static state between tests, as a new launch of the app would. */
public final class Statics {
    private Statics() {}

    public static void clear(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }
}
