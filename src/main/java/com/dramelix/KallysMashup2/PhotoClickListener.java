package com.dramelix.KallysMashup2;

/**
 * Told when a photo of the index is tapped.
 */
public interface PhotoClickListener {
    /**
     * Opens the photo at the given index position.
     */
    public void openPhotoDetail(int index);
}
