package com.alrelor.mp3.surah.yasin.sudais;

/**
 * Attribute sets of the app's own views, as aapt generates them in R.styleable.
 */
final class Attrs
{
    static final class Styleable
    {
        /** 0 aspectMode, 1 heightRatio, 2 limitAncestor, 3 widthRatio (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
