/*
 * A mutable pair that the lookup fills and the listener reads; its fields start as null and 0
 * until set.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * What a live-stream lookup hands a Handler.Callback listener (the inline form beside
 * Audio286067_StreamInfoListener): the status page text, or the id of the message that says why there is none
 * (R.string.no_error when nothing failed).
 */
final class StreamMetadataResult {
    String metadataHtml;
    int errorMessageId;
}
