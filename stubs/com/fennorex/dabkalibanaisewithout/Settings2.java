// Stand-in: the app builder's runtime settings are not rebuilt; its one instance holds nothing.
package com.fennorex.dabkalibanaisewithout;

public class Settings2
{
    public static class Holder
    {
        public static final Settings2 INSTANCE = new Settings2();
    }
}
