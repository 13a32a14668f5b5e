/*
 * Opens a classpath resource by name, resolved relative to this class's package unless it starts
 * with a slash, and decodes it as a Drawable.
 */
package com.symetor.keyboard.widget;

import android.graphics.drawable.Drawable;

/**
 * The keyboard's images, kept beside this class in the library's jar.
 */
public class ResourceLoader {

    public static Drawable loadDrawable(String name) {
        return Drawable.createFromStream(ResourceLoader.class.getResourceAsStream(name), name);
    }
}
