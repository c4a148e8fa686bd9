package com.fennorex.dabkalibanaisewithout;

/**
 * Held by the audio screens while the cache service is bound; nothing is called on it.
 */
public class ServiceHelper
{
}
