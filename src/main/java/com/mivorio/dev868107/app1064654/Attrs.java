package com.mivorio.dev868107.app1064654;

/**
 * The app's styleable attribute arrays, as the custom views read them.
 */
final class Attrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
