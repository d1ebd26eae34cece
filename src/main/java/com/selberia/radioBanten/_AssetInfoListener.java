package com.selberia.radioBanten;

/** Told the outcome of an AssetInfoTask or a TrackDownloadTask; a cancelled task tells nothing. */
public interface _AssetInfoListener {

    void onComplete(TrackMetadata trackMetadata);

    void onError(Exception error);
}
