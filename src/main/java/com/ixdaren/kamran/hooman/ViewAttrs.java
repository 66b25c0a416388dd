package com.ixdaren.kamran.hooman;

/**
 * Attribute arrays of the app's custom views, declared in res/values/attrs.xml.
 */
final class ViewAttrs
{
    static final class Styleable
    {
        /**
         * 0 match flags (width = 1, height = 2), 1 height ratio, 2 target view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
