package com.selberia.radioBanten;

/**
 * Marks the audio cache service as the holder of an activity's cache session. Callers keep it by
 * this type only; no member is called through it.
 */
public interface AudioCacheApi {
}
