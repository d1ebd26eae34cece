/*
 * Callback pair receiving either the metadata found for a track or the failure.
 */
package com.selberia.radioBanten;

/** Told the outcome of an AssetInfoTask or a TrackDownloadTask; a cancelled task tells nothing. */
public interface OnAssetInfoListener {

    void onComplete(TrackMetadata trackMetadata);

    void onError(Exception error);
}
