/*
 * Carries a burst frame's index and time offset into and out of PNG text tags as decimal strings,
 * so a saved frame can be matched back to its place in the burst.
 */
package com.cyvinor.voxelcam.client.screenshot;

import java.util.LinkedHashMap;
import java.util.Map;

/// A burst frame's place in its burst: its [#index] and its capture time,
/// [#offsetMillis] after the burst began, as its PNG's `voxelcam:burst` tags carry them.
public record BurstFrame(int index, int offsetMillis) {
    static final String INDEX_KEY = "voxelcam:burstindex";
    static final String OFFSET_KEY = "voxelcam:burstoffset";

    /// The burst frame [tags] describe, or null unless both tags are there and parse.
    public static BurstFrame fromTags(Map<String, String> tags) {
        // Example: an index tag of "3" and an offset tag of "312" give BurstFrame(3, 312); a
        // missing offset, or a value such as "3a", gives null.
        try {
            // parseInt rejects a missing (null) tag as well as a malformed one.
            return new BurstFrame(Integer.parseInt(tags.get(INDEX_KEY)), Integer.parseInt(tags.get(OFFSET_KEY)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /// The tags that [#fromTags] reads back.
    public Map<String, String> tags() {
        // A linked map keeps the index tag before the offset tag in iteration order.
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put(INDEX_KEY, Integer.toString(index));
        tags.put(OFFSET_KEY, Integer.toString(offsetMillis));
        return tags;
    }
}
