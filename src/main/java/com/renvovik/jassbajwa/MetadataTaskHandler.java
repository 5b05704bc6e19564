package com.renvovik.jassbajwa;

/**
 * Receives the result of a track-info task as stream metadata: null (or {@link IcyMetadata#empty()})
 * when there is none.
 */
interface MetadataTaskHandler {
    /**
     * Implementations must treat null and IcyMetadata.empty() alike, as no metadata.
     */
    void onMetadataTaskResult(IcyMetadata metadata);
}
