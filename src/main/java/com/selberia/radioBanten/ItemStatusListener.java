/*
 * Callback contract through which per-item cache status changes reach interested code.
 */
package com.selberia.radioBanten;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes. The key is the
 * entry's uri.
 */
public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
