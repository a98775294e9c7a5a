package com.elsaria.mashup.Nunavut_Culture;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Hands a loaded thumbnail to its cell, unless the cell has been bound to another asset since:
 * the view's tag names the asset it waits for.
 */
public class ThumbnailTask {

    private final ImageView view;
    private final String assetPath;

    public ThumbnailTask(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }

    void onLoaded(BitmapDrawable drawable) {
        if (drawable != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
