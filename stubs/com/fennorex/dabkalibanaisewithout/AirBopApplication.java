// Stand-in: the push service's application base. Push is not rebuilt; this is a plain Application.
package com.fennorex.dabkalibanaisewithout;

import android.app.Application;

public class AirBopApplication extends Application
{
}
