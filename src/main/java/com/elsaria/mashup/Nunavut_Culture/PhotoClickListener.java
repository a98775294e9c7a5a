/*
 * Receives the position of the photo to open in detail.
 */
package com.elsaria.mashup.Nunavut_Culture;

public interface PhotoClickListener {
    void openPhotoDetail(int position);
}
