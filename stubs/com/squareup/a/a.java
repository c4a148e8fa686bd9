// Stub: stand-in for the app's event bus; the one shared instance is in the static field a.
package com.squareup.a;

public class a
{
    public static final a a = new a();
}
