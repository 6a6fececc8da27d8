/*
 * Reads and writes PNG text metadata. read walks a file chunk by chunk from the signature,
 * skipping everything but iTXt chunks and decoding each one's keyword and text, while iTXtChunk
 * builds a single chunk ready to insert. The signature and chunk framing come from AnimatedPng.
 * Any malformed input makes read return an empty map rather than throw.
 */
package com.cyvinor.voxelcam.client.screenshot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/// A PNG's `iTXt` text tags: read out of a file as keyword to text, and written
/// one chunk at a time. The mod's own tags start with `voxelcam:`.
public final class PngTextChunk {
    /// The signature, then IHDR's length, type and 13 bytes of data: enough to
    /// check that a stream is a PNG and to read its size.
    public static final int HEADER_LENGTH = 8 + 8 + 13;

    private PngTextChunk() {}

    /// Whether [header] is the PNG signature followed by an IHDR chunk of length 13.
    public static boolean startsWithIhdr(byte[] header) {
        // Bytes 8 to 11 are IHDR's big-endian length, which must be 13, and bytes 12 to 15 are its
        // type.
        return header.length >= HEADER_LENGTH
                && Arrays.equals(header, 0, AnimatedPng.SIGNATURE.length, AnimatedPng.SIGNATURE, 0, AnimatedPng.SIGNATURE.length)
                && header[8] == 0 && header[9] == 0 && header[10] == 0 && header[11] == 13
                && "IHDR".equals(new String(header, 12, 4, StandardCharsets.US_ASCII));
    }

    /// The file's `iTXt` tags in file order. A missing, unreadable or non-PNG
    /// file gives an empty map.
    public static Map<String, String> read(File file) {
        Map<String, String> tags = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            // Failures return the immutable Map.of(), while success returns the mutable tag map.
            if (!Arrays.equals(in.readNBytes(AnimatedPng.SIGNATURE.length), AnimatedPng.SIGNATURE)) return Map.of();
            while (true) {
                int length = in.readInt();
                String type = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
                // A negative length, which arises only when the field's top bit is set, ends the
                // walk with the tags found so far, as IEND does.
                if (length < 0 || "IEND".equals(type)) return tags;
                if ("iTXt".equals(type)) {
                    byte[] data = in.readNBytes(length);
                    // A chunk cut short by the end of the file empties the whole result rather
                    // than leaving it partial.
                    if (data.length < length) return Map.of();
                    putTag(tags, data);
                } else {
                    in.skipNBytes(length);
                }
                // Every chunk ends with a 4-byte CRC, which is skipped here.
                in.skipNBytes(4); // CRC
            }
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    /// Reads one `iTXt` payload: keyword, NUL, compression flag and method,
    /// language tag, NUL, translated keyword, NUL, then the UTF-8 text.
    private static void putTag(Map<String, String> tags, byte[] data) throws IOException {
        int keyEnd = indexOfNul(data, 0);
        // The language tag starts after the keyword's NUL and the two one-byte compression fields.
        int languageEnd = indexOfNul(data, keyEnd + 3);
        int translatedEnd = indexOfNul(data, languageEnd + 1);
        byte[] text = Arrays.copyOfRange(data, translatedEnd + 1, data.length);
        // A non-zero compression flag means the text is zlib data, which is inflated before
        // decoding.
        if (data[keyEnd + 1] != 0) {
            try (InputStream inflated = new InflaterInputStream(new ByteArrayInputStream(text))) {
                text = inflated.readAllBytes();
            }
        }
        // The keyword is Latin-1 and the text UTF-8, matching how iTXtChunk encodes them; a
        // repeated keyword keeps its last text.
        tags.put(new String(data, 0, keyEnd, StandardCharsets.ISO_8859_1), new String(text, StandardCharsets.UTF_8));
    }

    private static int indexOfNul(byte[] data, int from) throws IOException {
        for (int i = from; i < data.length; i++) {
            if (data[i] == 0) return i;
        }
        throw new IOException("iTXt chunk without its separators");
    }

    /// One whole `iTXt` chunk (length, type, data, CRC) holding [key] and
    /// [value], uncompressed, with no language tag, to be written as it is into a PNG.
    public static byte[] iTXtChunk(String key, String value) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Keyword characters outside Latin-1 are replaced by '?' through getBytes's replacement.
        data.writeBytes(key.getBytes(StandardCharsets.ISO_8859_1));
        // NUL after the keyword, compression flag 0, method 0, then an empty language tag and
        // an empty translated keyword, each ended by NUL.
        data.writeBytes(new byte[5]);
        data.writeBytes(value.getBytes(StandardCharsets.UTF_8));
        return AnimatedPng.chunk("iTXt", data.toByteArray());
    }
}
