// Stub: stand-in for the image loader's module interface under the short name the app uses; a()
// applies the module's options to the loader's builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a
{
    void a(f_2 builder);
}
