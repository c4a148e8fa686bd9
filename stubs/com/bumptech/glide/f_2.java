// Stub: stand-in for the image loader's builder under the short name the app uses; g is the
// bitmap decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2
{
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
