package com.galleza.mlearningx;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new App for every test in one JVM; Picasso keeps its singleton across them,
 * and App.onCreate may set it only once, so each test starts without one.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
