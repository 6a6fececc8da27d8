package com.cyvinor.voxelcam.client.screenshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/// PNG encoder. Writes 8-bit RGB or RGBA truecolour with the five PNG adaptive
/// row filters chosen per row by the minimum-sum-of-absolutes heuristic,
/// deflated at level 6 in 256 KiB IDAT chunks. No palette, no interlacing, no
/// ancillary chunks: alpha is written (RGBA) when some pixel is not fully
/// opaque, and left out (RGB) otherwise.
///
/// Rows are filtered in two reused row buffers and deflated as each completes,
/// and IDAT chunks are written to the destination as they fill, so no second
/// image-sized buffer is held.
public final class PngEncoder {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int COLOR_RGB = 2;
    private static final int COLOR_RGBA = 6;

    private PngEncoder() {}

    /// Encodes [argb] (row-major, [width]x[height], 0xAARRGGBB) as a PNG.
    public static byte[] encode(int[] argb, int width, int height) {
        // width * height is only a starting capacity; the stream grows as needed.
        var out = new ByteArrayOutputStream(width * height);
        try {
            encode(argb, width, height, out);
        } catch (IOException e) {
            // ByteArrayOutputStream never throws IOException, so this path is not expected to run.
            throw new IllegalStateException("A byte array stream cannot fail", e);
        }
        return out.toByteArray();
    }

    /// Encodes [argb] as a PNG into [out].
    public static void encode(int[] argb, int width, int height, OutputStream out) throws IOException {
        if (width < 1 || height < 1 || argb.length != width * height) {
            throw new IllegalArgumentException(argb.length + " pixels for a "
                    + width + "x" + height + " image");
        }
        // The alpha channel is written only when some pixel is not fully opaque.
        boolean alpha = false;
        for (int pixel : argb) {
            // Any pixel with alpha other than 0xFF switches the whole image to RGBA.
            if ((pixel >>> 24) != 0xFF) {
                alpha = true;
                break;
            }
        }
        out.write(SIGNATURE);
        writeChunk(out, "IHDR", ihdr(width, height, alpha));
        var idat = new IdatStream(out);
        // IHDR must come before the image data, and IEND is written last.
        compressRows(argb, width, height, alpha, idat::write);
        // This writes the remaining compressed bytes as a final, possibly shorter, IDAT chunk.
        idat.flush();
        writeChunk(out, "IEND", new byte[0]);
    }

    /// A byte sink for the compressed IDAT stream.
    @FunctionalInterface
    public interface Sink {
        void write(byte[] buffer, int offset, int length) throws IOException;
    }

    /// The IHDR chunk's payload: dimensions, 8-bit depth, the colour type
    /// ([#COLOR_RGBA] with alpha, [#COLOR_RGB] without), and default compression,
    /// filter method and no interlacing.
    public static byte[] ihdr(int width, int height, boolean alpha) {
        var ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        // Bit depth is 8. Bytes 10 to 12 stay zero: compression 0, filter method 0 and no
        // interlacing.
        ihdr[8] = 8;
        ihdr[9] = (byte) (alpha ? COLOR_RGBA : COLOR_RGB);
        return ihdr;
    }

    /// The deflated body of the IDAT stream: each row of [argb] as RGB, or RGBA
    /// when [alpha] is `true`, filtered with the best of the five row filters,
    /// deflated at [#DEFLATE_LEVEL] and handed to [sink] as output becomes available.
    public static void compressRows(int[] argb, int width, int height,
                                    boolean alpha, Sink sink) throws IOException {
        int channels = alpha ? 4 : 3;
        // Raw pixel bytes land in `current`; [#filterRow] picks the best filtered
        // row (filter byte first), which is deflated, and `current` becomes the
        // next `previous`.
        var deflater = new Deflater(DEFLATE_LEVEL);
        try {
            int stride = width * channels;
            // previous starts as all zeros, which serves as the virtual zero row above the first
            // row.
            var previous = new byte[stride];
            var current = new byte[stride];
            var candidates = new byte[5][stride + 1];
            var buffer = new byte[65536];
            for (int y = 0; y < height; y++) {
                int at = y * width;
                int i = 0;
                for (int x = 0; x < width; x++) {
                    int pixel = argb[at + x];
                    // PNG stores R, G, B, then A, so the ARGB int is unpacked out of order.
                    current[i++] = (byte) (pixel >>> 16);
                    current[i++] = (byte) (pixel >>> 8);
                    current[i++] = (byte) pixel;
                    if (alpha) current[i++] = (byte) (pixel >>> 24);
                }
                byte[] row = filterRow(current, previous, channels, candidates);
                // The length is stride + 1 because of the leading filter-type byte.
                deflater.setInput(row, 0, stride + 1);
                // The deflater reads straight from the candidate row, so its input must be fully
                // consumed before the next filterRow overwrites it.
                while (!deflater.needsInput()) {
                    sink.write(buffer, 0, deflater.deflate(buffer, 0, buffer.length, Deflater.NO_FLUSH));
                }
                // The swap reuses both buffers, so no row is allocated per line.
                byte[] swap = previous;
                previous = current;
                current = swap;
            }
            deflater.finish();
            // After finish, this drains until the deflate stream's trailer has been produced.
            while (!deflater.finished()) {
                sink.write(buffer, 0, deflater.deflate(buffer));
            }
        } finally {
            // The deflater's native memory is released even if the sink throws.
            deflater.end();
        }
    }

    /// The deflate compression level used for the image data.
    static final int DEFLATE_LEVEL = 6;

    /// Picks the minimum-sum row filter for [row] and returns the [candidates]
    /// row it picked: the filter byte followed by the filtered bytes
    /// (`row.length + 1` bytes).
    /// Sub/Up/Average/Paeth use bytes to the left-by-pixel and above, which
    /// for the first row are the virtual zero row (Up collapses to None
    /// there).
    static byte[] filterRow(byte[] row, byte[] above, int bpp, byte[][] candidates) {
        int length = row.length;
        long[] cost = new long[5];
        // The filter-type byte leads each candidate row.
        for (int filter = 0; filter < 5; filter++) candidates[filter][0] = (byte) filter;
        for (int i = 0; i < length; i++) {
            int x = row[i] & 0xFF;
            int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
            int b = above[i] & 0xFF;
            int c = i >= bpp ? above[i - bpp] & 0xFF : 0;
            int none = x;
            // The (byte) cast wraps the difference modulo 256, as the filters require. For
            // example, x = 2 and a = 250 give 8.
            int sub = (byte) (x - a);
            int up = (byte) (x - b);
            // Average uses the floor of (a + b) / 2, on unwrapped values.
            int average = (byte) (x - ((a + b) >>> 1));
            int paeth = (byte) (x - paeth(a, b, c));
            candidates[0][i + 1] = (byte) none;
            candidates[1][i + 1] = (byte) sub;
            candidates[2][i + 1] = (byte) up;
            candidates[3][i + 1] = (byte) average;
            candidates[4][i + 1] = (byte) paeth;
            // The cost reads each byte as signed, so values near 0 or 255 are cheap. For example,
            // 200 costs 56.
            cost[0] += Math.abs((byte) none);
            cost[1] += Math.abs(sub);
            cost[2] += Math.abs(up);
            cost[3] += Math.abs(average);
            cost[4] += Math.abs(paeth);
        }
        // On a tie the lower filter number wins, and None is favoured over all.
        int best = 0;
        for (int filter = 1; filter < 5; filter++) {
            if (cost[filter] < cost[best]) best = filter;
        }
        return candidates[best];
    }

    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        // Ties are settled in the order a, b, c.
        if (pa <= pb && pa <= pc) return a;
        return pb <= pc ? b : c;
    }

    /// Collects the compressed bytes into IDAT chunks, writing one to the
    /// destination whenever at least [#CHUNK] bytes are pending.
    private static final class IdatStream {
        private static final int CHUNK = 256 * 1024;

        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream(CHUNK);

        IdatStream(OutputStream out) {
            this.out = out;
        }

        void write(byte[] buffer, int offset, int length) throws IOException {
            pending.write(buffer, offset, length);
            // A chunk can exceed CHUNK by up to one write, at most 64 KiB with the encoder's
            // buffer.
            if (pending.size() >= CHUNK) flush();
        }

        /// Writes the pending bytes as one IDAT chunk; does nothing when none
        /// are pending.
        void flush() throws IOException {
            if (pending.size() > 0) {
                writeChunk(out, "IDAT", pending.toByteArray());
                pending.reset();
            }
        }
    }

    private static void writeChunk(OutputStream out, String type, byte[] data) throws IOException {
        var typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        // CRC-32 covers the type bytes and payload but not the length field.
        var crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        var header = new byte[8];
        putInt(header, 0, data.length);
        System.arraycopy(typeBytes, 0, header, 4, 4);
        out.write(header);
        out.write(data);
        var trailer = new byte[4];
        // The cast keeps the low 32 bits of the CRC.
        putInt(trailer, 0, (int) crc.getValue());
        out.write(trailer);
    }

    /**
     * Writes are big-endian, as PNG lengths, dimensions and CRCs require.
     */
    private static void putInt(byte[] target, int at, int value) {
        target[at] = (byte) (value >>> 24);
        target[at + 1] = (byte) (value >>> 16);
        target[at + 2] = (byte) (value >>> 8);
        target[at + 3] = (byte) value;
    }
}
