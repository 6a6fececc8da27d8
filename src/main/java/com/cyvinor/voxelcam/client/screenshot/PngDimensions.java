package com.cyvinor.voxelcam.client.screenshot;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/// Reads a PNG's pixel size from its header without decoding the image.
///
/// Only the signature and the IHDR chunk are read. A file that cannot be opened,
/// is truncated or is not a PNG yields null.
public final class PngDimensions {
    /// Pixel size read from the header.
    public record Dimensions(int width, int height) {}

    private PngDimensions() {}

    /// The dimensions of the PNG at [file], or null if it cannot be read or is
    /// not a PNG whose signature and IHDR lead the stream.
    public static Dimensions read(File file) {
        // A null file yields null rather than an exception.
        if (file == null) return null;
        try (InputStream in = new FileInputStream(file)) {
            // readNBytes returns fewer bytes at end of file instead of throwing.
            byte[] header = in.readNBytes(PngTextChunk.HEADER_LENGTH);
            if (!PngTextChunk.startsWithIhdr(header)) return null;
            ByteBuffer buffer = ByteBuffer.wrap(header);
            // Width and height follow the 8-byte signature and the IHDR length and type.
            int width = buffer.getInt(16);
            int height = buffer.getInt(20);
            // A zero or negative value, including one with the top bit set read as signed, is
            // rejected.
            return width > 0 && height > 0 ? new Dimensions(width, height) : null;
        } catch (IOException | RuntimeException e) {
            // This also catches runtime failures such as an index error from a short header.
            return null;
        }
    }
}
