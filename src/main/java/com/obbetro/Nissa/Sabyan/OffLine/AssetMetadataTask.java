/*
 * Reads ID3 tags from a bundled track's descriptor off the main thread and hands the result, which
 * may be null, to a MetadataCallback.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a bundled track, {@code execute(AssetFileDescriptor)}, and hands them to
 * the callback on the main thread: null when the track has none or cannot be read. The
 * descriptor is closed when done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            // An IOException from opening or reading falls to the catch below and yields null.
            InputStream in = afd.createInputStream();
            try {
                return TrackMetadata.read(in, afd.getLength());
            } finally {
                // The inner finally closes the stream even when TrackMetadata.read throws.
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // The outer finally releases the descriptor on every path, including the failing
                // ones.
                afd.close();
            } catch (IOException e) {
                // Already closed with the stream.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
