/*
 * Empties the given Picasso instance's memory cache through its package-private field.
 */
package com.squareup.picasso;

/**
 * Lives in Picasso's package because Picasso keeps its memory cache package-private.
 */
public class PicassoTools {

    public static void clearCache(final Picasso picasso) {
        picasso.cache.clear();
    }
}
