/*
 * Holds the callback a cache map fires whenever an entry's download state is set.
 */
package com.mivorio.dev230101.app216861;

public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
