// Stand-in: the app builder's runtime start-up is not rebuilt; there is nothing to initialize.
package com.fennorex.dabkalibanaisewithout;

public class Initializer
{
    public static void init()
    {
    }
}
