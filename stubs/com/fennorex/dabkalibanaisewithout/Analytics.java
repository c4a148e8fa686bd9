// Stand-in: the analytics client is not rebuilt; its one instance records nothing.
package com.fennorex.dabkalibanaisewithout;

public class Analytics
{
    public static class Holder
    {
        public static final Analytics INSTANCE = new Analytics();
    }
}
