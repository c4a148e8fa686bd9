package com.fennorex.dabkalibanaisewithout;

public class StyleableIds
{
    public static class Styleable
    {
        /** fixDimension, parentId, parentWidthRatio, parentHeightRatio, in this order. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
