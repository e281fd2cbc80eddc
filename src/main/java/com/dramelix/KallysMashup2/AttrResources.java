package com.dramelix.KallysMashup2;

/**
 * The styleables the app's custom views read.
 */
public class AttrResources {

    public static class Styleable {
        /** aspectAdjust, aspectHeightRatio, aspectRatioTarget, aspectWidthRatio (indexes 0-3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
