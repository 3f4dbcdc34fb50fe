package com.lorrerel.med_ghayti;

/** The styleables that the app's custom views read. */
final class AppStyleables {
    private AppStyleables() {
    }

    static final class Styleable {
        /** Indices: 0 aspectAdjust, 1 aspectHeightRatio, 2 aspectRatioParent, 3 aspectWidthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
