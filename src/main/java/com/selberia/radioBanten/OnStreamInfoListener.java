/*
 * Callback pair receiving either a stream's track metadata or its failure.
 */
package com.selberia.radioBanten;

/** Told the outcome of a StreamInfoTask; a cancelled task tells nothing. */
public interface OnStreamInfoListener {

    void onComplete(TrackMetadata trackMetadata);

    void onError(Exception error);
}
