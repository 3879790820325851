package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The app's resource tables that its views read by index.
 */
final class AppResources {

    static final class Styleable {
        /** aspectMatch, aspectRatioHeight, aspectRatioParent, aspectRatioWidth: indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
