/*
 * An activity that shows one photo from the gallery's assets, fitted to the screen, under a
 * toolbar titled for the gallery. Which photo it shows comes from the intent's position into the
 * string array of photo file names. The other overrides mark it as a detail screen whose parent is
 * the gallery list.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows the full-size photo at the "index_position" the gallery passes. */
public class Gallery195622_Content extends AndromoActivity {

    ImageView photoView;

    @Override
    protected void setContentView() {
        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(photoView);
        setToolbarTitle(R.string.Gallery195622_activity_title);
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photos = getResources().getStringArray(R.array.Gallery195622_photo_files);
        // A missing extra means position 0; a position outside the array leaves the view empty.
        if (position >= 0 && position < photos.length) {
            try (InputStream in = getAssets().open("Gallery195622/gallery_925701_715535_195622/" + photos[position])) {
                photoView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Gallery195622.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
