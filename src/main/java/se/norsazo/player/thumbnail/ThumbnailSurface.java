/*
 * A View holding the thumbnail metadata, a sprite sheet and a listener, each given through its own
 * setter. clear drops the metadata and the sprite sheet but keeps the listener, so the listener
 * survives between videos.
 */
package se.norsazo.player.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

/**
 * Shows scrubbing thumbnails over the video; asks its listener to show or hide it.
 */
public class ThumbnailSurface extends View {

    private Map<String, String> thumbnailMetadata;
    private ThumbnailSprite spriteSheet;
    private OnVisibileRequestListener listener;

    /**
     * The two-argument constructor is the one Android calls when inflating the view from a layout.
     */
    public ThumbnailSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbnailMetadata(Map<String, String> thumbnailMetadata) {
        this.thumbnailMetadata = thumbnailMetadata;
    }

    public void setSpriteSheet(ThumbnailSprite spriteSheet) {
        this.spriteSheet = spriteSheet;
    }

    public void setListener(OnVisibileRequestListener listener) {
        this.listener = listener;
    }

    /**
     * After clear, both fields are null until the setters run again.
     */
    public void clear() {
        thumbnailMetadata = null;
        spriteSheet = null;
    }

    public interface OnVisibileRequestListener {
        void onVisibileRequest(boolean makeVisible);
    }
}
