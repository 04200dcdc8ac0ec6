/*
 * Holds the Context it is built with and stores nothing else.
 */
package se.norsazo.player.thumbnail;

import android.content.Context;

/** The sprite sheet that scrubbing thumbnails are cut from. */
public class ThumbnailSprite {

    private final Context context;

    public ThumbnailSprite(Context context) {
        this.context = context;
    }
}
