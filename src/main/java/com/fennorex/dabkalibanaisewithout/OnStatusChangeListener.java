/*
 * Callback that receives a cache item's new status together with the URI of that item.
 */
package com.fennorex.dabkalibanaisewithout;

public interface OnStatusChangeListener
{
    void onStatusChange(String uri, CacheItem.Status status);
}
