package com.galleza.mlearningx;

import com.galleza.mlearningx.storage.db.Database;
import com.galleza.mlearningx.storage.pref.P;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new App for every test in one JVM, where a device makes a new process. The
 * statics that a process would start without (Picasso's singleton, which App.onCreate may set only
 * once, the cached preference files, the open database and the HTTP client) start empty here too.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Database.close();
        try {
            clear(Picasso.class.getDeclaredField("singleton"));
            clear(App.class.getDeclaredField("client"));
            for (Field field : P.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) clear(field);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, null);
    }
}
