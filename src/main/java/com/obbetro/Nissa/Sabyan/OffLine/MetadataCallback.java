/*
 * The single callback through which the metadata tasks hand their result, possibly null, back to
 * the caller.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link RemoteMetadataTask}, on the main
 * thread: null when the file has none or could not be read.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
