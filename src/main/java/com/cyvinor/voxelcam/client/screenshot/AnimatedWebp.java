/*
 * Builds an animated WebP in memory. Each call to frame forces the pixels opaque, diffs them
 * against the previous frame, encodes the resulting patch as a lossless bitstream and appends a
 * finished ANMF chunk. finish then wraps the stored chunks in the RIFF, VP8X and ANIM headers. In
 * the encoder, channel symbol counts become length-limited Huffman lengths (codeLengths), which
 * are written by writeCode and writeLengths and turned into bit-reversed canonical codes (table)
 * for the Bits writer.
 */
package com.cyvinor.voxelcam.client.screenshot;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.PriorityQueue;

/// Lossless animated WebP encoder. The file is a RIFF `WEBP` container holding a
/// `VP8X` header, an `ANIM` chunk and one `ANMF` chunk per frame, each wrapping a
/// lossless `VP8L` bitstream.
///
/// Every pixel is made opaque. The first frame covers the whole canvas and
/// replaces it; each later frame stores only the rectangle that changed since the
/// previous one ([FramePatch#between]), alpha-blended so that its transparent
/// pixels leave the canvas as it was.
///
/// The bitstreams are deliberately simple: no transforms, no colour cache, no
/// backward references, just one set of Huffman codes per frame built from that
/// frame's own symbol counts, with every pixel written as four literal codes.
public final class AnimatedWebp {
    /// The order in which the code-length code's own lengths are stored.
    private static final int[] CODE_LENGTH_ORDER = {17, 18, 0, 1, 2, 3, 4, 5, 16, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /// Green literals, 24 backward-reference length codes and no colour cache entries.
    private static final int GREEN_SYMBOLS = 256 + 24;
    /**
     * The distance alphabet's size; only its first symbol gets a count, which yields a one-symbol
     * simple code.
     */
    private static final int DISTANCE_SYMBOLS = 40;

    private final int width;
    private final int height;
    /**
     * Completed ANMF chunks in frame order; finish copies them after the headers.
     */
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    /**
     * The last frame, already made opaque; it stays null until the first frame, which is how frame
     * and finish tell whether any frame was added.
     */
    private int[] previous;

    /// An empty animation on a [width]x[height] canvas.
    public AnimatedWebp(int width, int height) {
        // The bitstream's 14-bit width and height fields hold the size minus one, so 16384 is the
        // largest side.
        if (width < 1 || height < 1 || width > 16384 || height > 16384) {
            throw new IllegalArgumentException("A WebP canvas cannot be " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /// Adds a frame of the canvas's size (row-major 0xAARRGGBB), shown for [delayMillis].
    public void frame(int[] argb, int delayMillis) {
        if (argb.length != width * height) {
            throw new IllegalArgumentException(argb.length + " pixels for a " + width + "x" + height + " canvas");
        }
        int[] current = new int[argb.length];
        // Because every source pixel is forced opaque here, any transparent pixel in a later patch
        // can only come from FramePatch. The copy also keeps the caller's array out of previous.
        for (int i = 0; i < argb.length; i++) current[i] = argb[i] | 0xFF000000;
        boolean first = previous == null;
        FramePatch patch = first ? FramePatch.whole(current, width, height)
                : FramePatch.between(previous, current, width, height);
        previous = current;

        byte[] vp8l = vp8l(patch.pixels(), patch.width(), patch.height());
        var anmf = new ByteArrayOutputStream(16 + 8 + vp8l.length + 1);
        // Offsets are stored halved; FramePatch keeps the origin even.
        put24(anmf, patch.x() / 2);
        put24(anmf, patch.y() / 2);
        put24(anmf, patch.width() - 1);
        put24(anmf, patch.height() - 1);
        // The 24-bit duration field is clamped: a negative delay becomes 0, and anything above
        // 16777215 ms is cut down to that.
        put24(anmf, Math.max(0, Math.min(delayMillis, 0xFFFFFF)));
        // Bit 1 set means "do not blend", bit 0 clear means no disposal.
        anmf.write(first ? 0b10 : 0b00);
        chunk(anmf, "VP8L", vp8l);
        chunk(frames, "ANMF", anmf.toByteArray());
    }

    /// The whole file: header chunks followed by the frames added so far.
    public byte[] finish() {
        if (previous == null) throw new IllegalStateException("An animation needs at least one frame");
        var vp8x = new ByteArrayOutputStream(10);
        // Flags: alpha (0x10), because later frames carry transparent pixels, and animation (0x02);
        // then three reserved bytes.
        vp8x.write(0x12);
        put24(vp8x, 0);
        put24(vp8x, width - 1);
        put24(vp8x, height - 1);
        var file = new ByteArrayOutputStream(frames.size() + 64);
        file.writeBytes(ascii("RIFF"));
        // The RIFF size counts from "WEBP" on: that tag, VP8X and ANIM with their 8-byte
        // headers, and the frames.
        put32(file, 4 + (8 + 10) + (8 + 6) + frames.size());
        file.writeBytes(ascii("WEBP"));
        chunk(file, "VP8X", vp8x.toByteArray());
        // Background colour 0 and loop count 0 (forever).
        chunk(file, "ANIM", new byte[6]);
        file.writeBytes(frames.toByteArray());
        return file.toByteArray();
    }

    /// A `VP8L` bitstream of [pixels] ([w]x[h]), every pixel a literal.
    private static byte[] vp8l(int[] pixels, int w, int h) {
        // Green has 280 slots, but a pixel's green byte only ever fills the first 256, so the
        // length symbols keep count 0 and get length 0.
        int[] green = new int[GREEN_SYMBOLS], red = new int[256], blue = new int[256], alpha = new int[256];
        for (int pixel : pixels) {
            green[(pixel >>> 8) & 0xFF]++;
            red[(pixel >>> 16) & 0xFF]++;
            blue[pixel & 0xFF]++;
            alpha[pixel >>> 24]++;
        }
        var out = new Bits(pixels.length + 64);
        out.write(0x2F, 8);
        out.write(w - 1, 14);
        out.write(h - 1, 14);
        // alpha_is_used is only a hint, set when some pixel is not opaque; version is 0.
        out.write(alpha[255] == pixels.length ? 0 : 1, 1);
        out.write(0, 3);
        // No transform, no colour cache, no meta prefix codes.
        out.write(0, 3);
        // The codes go out in the format's order (green, red, blue, alpha, then distance), and
        // their tables are reused below to write each pixel.
        int[] g = writeCode(out, green), r = writeCode(out, red), b = writeCode(out, blue), a = writeCode(out, alpha);
        // No backward references are written, so the distance code is a placeholder.
        var distance = new int[DISTANCE_SYMBOLS];
        distance[0] = 1;
        writeCode(out, distance);
        for (int pixel : pixels) {
            out.symbol(g[(pixel >>> 8) & 0xFF]);
            out.symbol(r[(pixel >>> 16) & 0xFF]);
            out.symbol(b[pixel & 0xFF]);
            out.symbol(a[pixel >>> 24]);
        }
        // Zero bytes after the last code are never read, but TwelveMonkeys ImageIO's reader
        // fetches 8 bytes at once just after the 5-byte header and fails if the file ends
        // sooner, as it would after a tiny last frame (an unchanged frame is a 1x1 patch).
        byte[] bits = out.finish();
        return bits.length >= 13 ? bits : Arrays.copyOf(bits, 13);
    }

    /// Writes a prefix code suited to [counts] and returns its table for [Bits#symbol].
    /// All used symbols must be below 256.
    private static int[] writeCode(Bits out, int[] counts) {
        // Counts the used symbols, remembering the first and the last; second holds the second
        // symbol only when used is exactly 2.
        int used = 0, first = -1, second = -1;
        for (int s = 0; s < counts.length; s++) {
            if (counts[s] == 0) continue;
            if (used++ == 0) first = s;
            else second = s;
        }
        int[] lengths;
        // Example: a patch whose pixels all have red 0x40 gives used 1, so the bits are 1, 0 and
        // 1, then 0x40 in 8 bits, and the red table holds only zero-length entries, which write no
        // bits.
        if (used <= 2) {
            // Simple code: one symbol takes no bits at all; two take one bit each, the smaller
            // symbol coded 0.
            lengths = new int[counts.length];
            out.write(1, 1);
            out.write(used - 1, 1);
            // A first symbol of 0 or 1 fits the 1-bit form, and any larger one needs 8 bits. The
            // second symbol is always 8 bits, which is why symbols must stay below 256.
            boolean wide = first > 1;
            out.write(wide ? 1 : 0, 1);
            out.write(first, wide ? 8 : 1);
            if (used == 2) {
                out.write(second, 8);
                lengths[first] = lengths[second] = 1;
            }
        } else {
            out.write(0, 1);
            // Lengths are capped at 15, the longest the length alphabet and the 16-slot arrays in
            // table can express.
            lengths = codeLengths(counts, 15);
            writeLengths(out, lengths);
        }
        return table(lengths);
    }

    /// Writes [lengths] the "normal" way: run-length tokens (0-15 literal, 16 repeats the
    /// previous non-zero length 3-6 times, 17 and 18 give 3-10 and 11-138 zeros),
    /// themselves prefix coded with a code whose lengths (3 bits each) come first.
    private static void writeLengths(Bits out, int[] lengths) {
        int n = lengths.length;
        int[] tokens = new int[n], extras = new int[n];
        int count = 0;
        for (int i = 0; i < n; ) {
            int value = lengths[i], run = 1;
            while (i + run < n && lengths[i + run] == value) run++;
            i += run;
            if (value == 0) {
                // Example: 140 zeros give token 18 with extra 127 for 138 of them. The 2 left over
                // are too few for a repeat token, so the loop below writes them as two literal 0
                // tokens.
                while (run >= 3) {
                    int take = Math.min(run, 138);
                    tokens[count] = take >= 11 ? 18 : 17;
                    extras[count++] = take - (take >= 11 ? 11 : 3);
                    run -= take;
                }
            } else {
                tokens[count++] = value;
                // The first length of a run is written as a literal, because token 16 repeats the
                // previous length, which has to be this value.
                run--;
                while (run >= 3) {
                    // Example: 8 more copies of length 5 give token 16 with extra 3 (6 copies),
                    // then two literal 5s.
                    int take = Math.min(run, 6);
                    tokens[count] = 16;
                    extras[count++] = take - 3;
                    run -= take;
                }
            }
            while (run-- > 0) tokens[count++] = value;
        }
        int[] histogram = new int[19];
        for (int t = 0; t < count; t++) histogram[tokens[t]]++;
        // Each of these lengths is stored in 3 bits, so none may exceed 7.
        int[] tokenLengths = codeLengths(histogram, 7);
        int stored = CODE_LENGTH_ORDER.length;
        while (stored > 4 && tokenLengths[CODE_LENGTH_ORDER[stored - 1]] == 0) stored--;
        out.write(stored - 4, 4);
        for (int k = 0; k < stored; k++) out.write(tokenLengths[CODE_LENGTH_ORDER[k]], 3);
        // 0: lengths follow for every symbol (no max_symbol).
        out.write(0, 1);
        int[] table = table(tokenLengths);
        for (int t = 0; t < count; t++) {
            out.symbol(table[tokens[t]]);
            int token = tokens[t];
            // Each repeat token is followed by its extra bits (2, 3 or 7 wide), holding the count
            // minus that token's minimum.
            if (token >= 16) out.write(extras[t], token == 16 ? 2 : token == 17 ? 3 : 7);
        }
    }

    /// Huffman code lengths for [counts], none longer than [limit]. Too deep a tree is
    /// rebuilt with every used count raised to a floor that doubles each try, which
    /// flattens it while keeping the code complete. At least two symbols get a code.
    private static int[] codeLengths(int[] counts, int limit) {
        int n = counts.length;
        // Cloned because the lone-symbol pairing below writes into counts, which the caller still
        // uses.
        counts = counts.clone();
        int used = 0;
        for (int c : counts) if (c > 0) used++;
        // A lone symbol is paired with an unused one, so the tree has a root with two leaves.
        for (int s = 0; used < 2; s++) {
            if (counts[s] == 0) {
                counts[s] = 1;
                used++;
            }
        }
        // Each retry doubles the floor, so rare symbols weigh as much as common ones sooner and
        // the tree gets shallower. Once the floor exceeds every count, all leaves weigh the same
        // and the tree is balanced, so the loop ends for these alphabet sizes and limits.
        for (long floor = 1; ; floor *= 2) {
            // Queue entries are weight << 10 | node; leaves are 0..n-1, internal nodes follow.
            var queue = new PriorityQueue<Long>();
            for (int s = 0; s < n; s++) {
                // The low 10 bits hold the node index, enough for the fewer than 2 * 280 nodes
                // here. The weight in the high bits sets the queue order, with ties going to the
                // lower index.
                if (counts[s] > 0) queue.add(Math.max(counts[s], floor) << 10 | s);
            }
            int[] parent = new int[2 * n];
            int next = n;
            while (queue.size() > 1) {
                long a = queue.poll(), b = queue.poll();
                parent[(int) (a & 0x3FF)] = next;
                parent[(int) (b & 0x3FF)] = next;
                queue.add(((a >>> 10) + (b >>> 10)) << 10 | next++);
            }
            // A parent always has a higher index than its children, so one downward pass
            // gives every depth; next - 1 is the root.
            int[] depth = new int[next];
            int[] lengths = new int[n];
            int deepest = 0;
            // Starts just below the root, whose depth stays 0, and skips unused leaves, whose
            // parent entry was never set.
            for (int i = next - 2; i >= 0; i--) {
                if (i < n && counts[i] == 0) continue;
                depth[i] = depth[parent[i]] + 1;
                if (i < n) {
                    lengths[i] = depth[i];
                    deepest = Math.max(deepest, depth[i]);
                }
            }
            if (deepest <= limit) return lengths;
        }
    }

    /// Canonical codes for [lengths] (shorter codes first, ties by symbol). Each entry is
    /// the code bit-reversed, shifted left 4 and or'ed with its length: a code is read
    /// from its first bit on, while bits are packed from the least significant end.
    private static int[] table(int[] lengths) {
        int[] perLength = new int[16];
        for (int length : lengths) if (length > 0) perLength[length]++;
        int[] nextCode = new int[16];
        // Canonical assignment: the first code of each length follows the last code of the shorter
        // lengths, doubled.
        for (int length = 1, code = 0; length < 16; length++) {
            code = (code + perLength[length - 1]) << 1;
            nextCode[length] = code;
        }
        int[] table = new int[lengths.length];
        for (int s = 0; s < lengths.length; s++) {
            int length = lengths[s];
            if (length == 0) continue;
            // Example: length 3 with code 0b110 reverses to 0b011, so the entry is 0b011 << 4 | 3
            // = 51.
            int reversed = Integer.reverse(nextCode[length]++) >>> (32 - length);
            table[s] = reversed << 4 | length;
        }
        return table;
    }

    /// Appends a RIFF chunk: FourCC, little-endian size, payload and a pad byte when the
    /// payload is odd (the pad is not counted in the size).
    private static void chunk(ByteArrayOutputStream out, String fourCc, byte[] payload) {
        out.writeBytes(ascii(fourCc));
        put32(out, payload.length);
        out.writeBytes(payload);
        if ((payload.length & 1) != 0) out.write(0);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /// Writes the low 24 bits of [value], little-endian.
    private static void put24(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >>> 8);
        out.write(value >>> 16);
    }

    private static void put32(ByteArrayOutputStream out, int value) {
        put24(out, value);
        out.write(value >>> 24);
    }

    /// A bit writer packing values least significant bit first.
    private static final class Bits {
        private byte[] bytes;
        private int size;
        /**
         * Bits not yet flushed, lowest first; pending counts them and stays below 8 between calls.
         */
        private long buffer;
        private int pending;

        Bits(int capacity) {
            bytes = new byte[capacity];
        }

        /// Writes [value], which must fit in [count] bits (at most 24).
        void write(int value, int count) {
            // The mask stops a negative value from sign-extending into the buffer's higher bits.
            buffer |= (value & 0xFFFFFFFFL) << pending;
            pending += count;
            while (pending >= 8) {
                if (size == bytes.length) bytes = Arrays.copyOf(bytes, size * 2);
                bytes[size++] = (byte) buffer;
                buffer >>>= 8;
                pending -= 8;
            }
        }

        /// Writes one entry of a [#table].
        void symbol(int entry) {
            // An entry's low 4 bits are the code length and the rest is the reversed code, as
            // table builds them.
            write(entry >>> 4, entry & 15);
        }

        byte[] finish() {
            if (pending > 0) write(0, 8 - pending);
            return Arrays.copyOf(bytes, size);
        }
    }
}
