package com.cyvinor.voxelcam.client.screenshot;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Folds a burst of PNG frames into one animated PNG (APNG), plus an animated
 * WebP beside it when the size allows.
 *
 * <p>Frames go to the output one deflated row block at a time, and every frame
 * after the first only carries its changed rectangle.
 */
public final class AnimatedPng {

	/** Tag on an exported animation that records how many frames it holds. */
	public static final String FRAMES_KEY = "voxelcam:animationframes";

	static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	private static final String SUFFIX = "_animation";

	/** Delay given to every frame when the burst can't be timed from its tags. */
	static final int FALLBACK_DELAY_MILLIS = 50;

	/** Shortest delay a frame is given. */
	static final int MIN_DELAY_MILLIS = 20;

	/** fcTL's delay fields are 16-bit. */
	static final int MAX_DELAY_MILLIS = 65535;

	public record Exported(File apng, File webp) {}

	/** Decodes one frame PNG to ARGB pixels. */
	@FunctionalInterface
	public interface PixelDecoder {
		int[] argb(byte[] png) throws IOException;
	}

	/** Reports encode progress. */
	@FunctionalInterface
	public interface Progress {
		void framesDone(int done, int total);
	}

	/**
	 * Folds a burst into one APNG, written beside its key frame (numbered on
	 * collision), plus a lossless animated WebP sharing the same stem. The source
	 * frames and their tags are left as they were.
	 *
	 * <p>The WebP is best-effort: when the frames are too large for it, only the
	 * APNG is written.
	 *
	 * @throws IOException if a frame fails to read/decode, or the APNG write fails
	 *                     (a failed APNG leaves nothing partial behind)
	 */
	public static Exported export(File key, List<File> frames, PixelDecoder decoder) throws IOException {
		return export(key, frames, decoder, (done, total) -> {});
	}

	/**
	 * @param key the key frame, whose name and tags the animation takes
	 */
	public static Exported export(File key, List<File> frames, PixelDecoder decoder, Progress progress) throws IOException {
		List<File> files = new ArrayList<>(frames.size() + 1);
		files.add(key);
		files.addAll(frames);
		List<Map<String, String>> tags = new ArrayList<>(files.size());
		for (File file : files) {
			tags.add(PngTextChunk.read(file));
		}

		// order[0] is the first frame in play order. When every frame is tagged it may not be the
		// key, and the carried tags follow order[0].
		int[] order = captureOrder(files, tags);
		// Without offsets on every frame the burst plays at a uniform rate.
		int[] offsets = offsetsInOrder(tags, order);
		int[] delays = offsets != null ? delaysFor(offsets) : uniformDelays(order.length);

		File target = targetFor(key);
		File webpTarget = webpBeside(target);
		Path dir = key.toPath().toAbsolutePath().getParent();
		// Both temp files sit in the key's own directory, so the final moves stay on one file
		// store.
		Path tmp = Files.createTempFile(dir, "voxelcam-", ".png.tmp");

		Path webpTmp;
		try {
			webpTmp = Files.createTempFile(dir, "voxelcam-", ".webp.tmp");
		} catch (IOException e) {
			// The try below has not begun, so its finally block would leave the APNG's temp file.
			Files.deleteIfExists(tmp);
			throw e;
		}
		boolean webpWritten = false;
		try {
			try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp))) {
				Writer writer = null;
				AnimatedWebp webp = null;
				for (int i = 0; i < order.length; i++) {
					byte[] png = Files.readAllBytes(files.get(order[i]).toPath());
					byte[] ihdr = ihdrOf(png);
					int width = readInt(ihdr, 0);
					int height = readInt(ihdr, 4);
					if (writer == null) {
						writer = new Writer(out, width, height, order.length,
								carriedTags(tags.get(order[0]), order.length));
						// Past the WebP size cap the APNG stands alone rather
						// than failing the whole export.
						if (width <= 16384 && height <= 16384) {
							webp = new AnimatedWebp(width, height);
						}
					}
					int[] pixels = decoder.argb(png);
					writer.frame(pixels, delays[i]);
					if (webp != null) {
						webp.frame(pixels, delays[i]);
					}
					// Progress is reported after each frame, so the last call has done == total.
					progress.framesDone(i + 1, order.length);
				}
				writer.finish();
				if (webp != null) {
					Files.write(webpTmp, webp.finish());
					webpWritten = true;
				}
			}
			if (webpWritten) {
				// Without REPLACE_EXISTING this move fails if a file took the name after targetFor
				// checked it. The exception propagates, and the finally block removes both temp
				// files.
				Files.move(webpTmp, webpTarget.toPath());
			}
			// APNG last: if it can't be moved into place, the WebP is removed again.
			try {
				Files.move(tmp, target.toPath());
			} catch (IOException e) {
				if (webpWritten) {
					Files.deleteIfExists(webpTarget.toPath());
				}
				throw e;
			}
		} finally {
			// After a successful move the temp file is gone and this does nothing. On failure it
			// removes the partial output.
			Files.deleteIfExists(tmp);
			Files.deleteIfExists(webpTmp);
		}
		return new Exported(target, webpWritten ? webpTarget : null);
	}

	/**
	 * The animated WebP sharing a PNG's stem, or null when there is no such file
	 * or the PNG carries no animation frame count.
	 */
	public static File sharingCopyOf(File png) {
		File webp = webpBeside(png);
		// A WebP beside an untagged PNG is not treated as its sharing copy.
		return webp.isFile() && frameCount(PngTextChunk.read(png)) != 0 ? webp : null;
	}

	/**
	 * Beside the animation's PNG, same stem — the pairing is positional, not
	 * tagged.
	 */
	public static File webpBeside(File png) {
		String name = png.getName();
		// ".png" is stripped case-insensitively. Any other name simply gets ".webp" appended.
		String base = name.toLowerCase(Locale.ROOT).endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		return new File(png.getAbsoluteFile().getParentFile(), base + ".webp");
	}

	/**
	 * In-memory variant — same writer, no disk.
	 */
	static byte[] assemble(List<int[]> frames, int width, int height, int[] delayMillis, Map<String, String> tags) throws IOException {
		// An empty burst would leave acTL promising zero frames, so it is rejected along with a
		// delay count that doesn't match.
		if (frames.isEmpty() || frames.size() != delayMillis.length) {
			throw new IllegalArgumentException(frames.size() + " frames, " + delayMillis.length + " delays");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer writer = new Writer(out, width, height, frames.size(), tags);
		for (int i = 0; i < frames.size(); i++) {
			writer.frame(frames.get(i), delayMillis[i]);
		}
		writer.finish();
		return out.toByteArray();
	}

	/**
	 * When every file carries a burst tag, all of them go by their burst index.
	 * Otherwise the key frame stays first and the rest follow in filename order.
	 */
	static int[] captureOrder(List<File> files, List<Map<String, String>> tags) {
		// Boxed Integers are used because Arrays.sort with a comparator needs objects.
		Integer[] order = new Integer[files.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		if (allTagged(tags)) {
			Arrays.sort(order, Comparator.comparingInt(frameIndex ->
					BurstFrame.fromTags(tags.get(frameIndex)).index()));
		} else {
			// Sorting starts at index 1, so the key frame keeps slot 0. Object sorts are stable,
			// so equal names keep their list order.
			Arrays.sort(order, 1, order.length,
					Comparator.comparing(frameIndex -> files.get(frameIndex).getName()));
		}
		return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
	}

	/** Offsets in play order, or null when not every frame is tagged. */
	private static int[] offsetsInOrder(List<Map<String, String>> tags, int[] order) {
		if (!allTagged(tags)) {
			return null;
		}
		int[] offsets = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			offsets[i] = BurstFrame.fromTags(tags.get(order[i])).offsetMillis();
		}
		return offsets;
	}

	private static boolean allTagged(List<Map<String, String>> tags) {
		return tags.stream().allMatch(t -> BurstFrame.fromTags(t) != null);
	}

	/**
	 * Each frame rests until the next capture; the last one holds the burst's
	 * average rate. Delays clamp up to {@link #MIN_DELAY_MILLIS} and down to
	 * {@link #MAX_DELAY_MILLIS}.
	 */
	static int[] delaysFor(int[] offsets) {
		// With zero or one offset there is no gap to measure, so every frame gets 50 ms.
		if (offsets.length < 2) {
			return uniformDelays(offsets.length);
		}
		int[] delays = new int[offsets.length];
		for (int i = 0; i < offsets.length - 1; i++) {
			// A backwards or zero gap clamps up to 20 ms.
			delays[i] = clampDelay(offsets[i + 1] - offsets[i]);
		}
		// The final hold matches the burst's own average rate, so a
		// uniformly-captured burst plays back uniformly. The span is taken in
		// long to avoid int overflow.
		long span = (long) offsets[offsets.length - 1] - offsets[0];
		// Example: offsets 0, 40, 100 give delays 40 and 60, then round(100 / 2) = 50 for the last
		// frame.
		delays[offsets.length - 1] = clampDelay(Math.round((double) span / (offsets.length - 1)));
		return delays;
	}

	private static int[] uniformDelays(int count) {
		int[] delays = new int[count];
		Arrays.fill(delays, FALLBACK_DELAY_MILLIS);
		return delays;
	}

	private static int clampDelay(long millis) {
		// Example: 5 becomes 20, and 70000 becomes 65535.
		return (int) Math.max(MIN_DELAY_MILLIS, Math.min(MAX_DELAY_MILLIS, millis));
	}

	/**
	 * The first frame's tags carry over to the animation, except the burst,
	 * starred and frame-count tags; the animation's own frame count is added.
	 */
	static Map<String, String> carriedTags(Map<String, String> first, int frameCount) {
		Map<String, String> carried = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : first.entrySet()) {
			String key = entry.getKey();
			if (!key.startsWith("voxelcam:burst")
					&& !"voxelcam:starred".equals(key)
					&& !FRAMES_KEY.equals(key)) {
				carried.put(key, entry.getValue());
			}
		}
		// This is put after the copy loop, so the count always lands last in LinkedHashMap order
		// and any stale count is already dropped.
		carried.put(FRAMES_KEY, Integer.toString(frameCount));
		return carried;
	}

	static File targetFor(File key) {
		String name = key.getName();
		String base = name.toLowerCase(Locale.ROOT).endsWith(".png")
				? name.substring(0, name.length() - 4) : name;
		File dir = key.getAbsoluteFile().getParentFile();
		File candidate = new File(dir, base + SUFFIX + ".png");
		// Skip names whose PNG or WebP twin already exists, so the pair stays in step.
		for (int n = 2; candidate.exists() || webpBeside(candidate).exists(); n++) {
			candidate = new File(dir, base + SUFFIX + "_" + n + ".png");
		}
		return candidate;
	}

	/** 0 means "not an animation" — a tag that went missing is indistinguishable from one never set. */
	public static int frameCount(Map<String, String> tags) {
		try {
			// A missing, negative or unparsable value all read as 0.
			return Math.max(0, Integer.parseInt(tags.getOrDefault(FRAMES_KEY, "0")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * One APNG frame: the rectangle it paints, how long it rests, whether the
	 * rectangle blends over the canvas or replaces it, and a standalone PNG of
	 * that rectangle.
	 */
	public record Frame(byte[] png, int x, int y, int width, int height, boolean blend, int delayMillis) {}

	/**
	 * Unpacks an APNG back into its frames. fdAT sequence numbers are skipped
	 * rather than checked.
	 *
	 * <p>Each frame comes back as a standalone PNG of its rectangle; where the
	 * rectangle sits is carried by {@link Frame#x}/{@link Frame#y}.
	 *
	 * <p>Total on its input: anything it cannot account for yields an empty list
	 * rather than a partial one.
	 */
	public static List<Frame> splitFrames(byte[] apng) {
		try {
			byte[] ihdr = ihdrOf(apng);
			int width = readInt(ihdr, 0);
			int height = readInt(ihdr, 4);

			List<Frame> frames = new ArrayList<>();
			ByteArrayOutputStream data = null;
			int[] rect = null;
			boolean blend = false;
			int delay = 0;
			boolean animated = false;

			// Every chunk needs at least 12 bytes: length, type and CRC. The end is computed in
			// long so a huge length can't wrap around.
			for (int pos = SIGNATURE.length; pos + 12 <= apng.length; ) {
				int length = readInt(apng, pos);
				long end = pos + 12L + length;
				// Lengths of 2^31 or more read as negative and are rejected here.
				if (length < 0 || end > apng.length) {
					return List.of();
				}
				String type = type(apng, pos);
				int dataStart = pos + 8;

				switch (type) {
					case "acTL" -> animated = true;
					case "fcTL" -> {
						if (length != 26) {
							return List.of();
						}
						// The first four fcTL bytes hold the sequence number, which is skipped.
						int w = readInt(apng, dataStart + 4);
						int h = readInt(apng, dataStart + 8);
						int x = readInt(apng, dataStart + 12);
						int y = readInt(apng, dataStart + 16);
						// The rectangle must lie inside the canvas, dispose must
						// be none and blend must be source or over.
						if (w < 1 || h < 1 || x < 0 || y < 0
								|| (long) x + w > width || (long) y + h > height
								|| apng[dataStart + 24] != 0
								|| apng[dataStart + 25] > 1 || apng[dataStart + 25] < 0) {
							return List.of();
						}
						// Each fcTL closes the frame gathered so far.
						if (data != null) {
							frames.add(frame(ihdr, data, rect, blend, delay));
						}
						data = new ByteArrayOutputStream();
						rect = new int[] { x, y, w, h };
						blend = apng[dataStart + 25] == 1;
						delay = delayMillis(readShort(apng, dataStart + 20), readShort(apng, dataStart + 22));
					}
					case "IDAT" -> {
						// Without an fcTL before it, the default image is not a frame.
						if (data != null) {
							data.write(apng, dataStart, length);
						}
					}
					case "fdAT" -> {
						if (data == null || length < 4) {
							return List.of();
						}
						// The 4-byte fdAT sequence number is dropped, leaving only the zlib data.
						data.write(apng, dataStart + 4, length - 4);
					}
					default -> { }
				}

				// Anything after IEND is ignored.
				if ("IEND".equals(type)) {
					break;
				}
				// end is at most apng.length here, so the cast can't overflow.
				pos = (int) end;
			}

			// This covers a plain PNG, and an acTL with no fcTL after it.
			if (!animated || data == null) {
				return List.of();
			}
			frames.add(frame(ihdr, data, rect, blend, delay));
			return frames;
		} catch (IOException e) {
			// Truncated or non-PNG input — total function, never a throw.
			return List.of();
		}
	}

	/** A zero denominator means 1/100 per the spec. */
	private static int delayMillis(int numerator, int denominator) {
		// Example: 3/100 gives 30 ms, and 3/0 is read as 3/100. A zero numerator clamps up to 20
		// ms.
		int den = denominator == 0 ? 100 : denominator;
		return clampDelay(Math.round(numerator * 1000.0 / den));
	}

	private static Frame frame(byte[] canvasIhdr, ByteArrayOutputStream data, int[] rect, boolean blend, int delay) {
		// The clone keeps the canvas header intact across frames. Only width and height, at
		// offsets 0 and 4, are replaced.
		byte[] ihdr = canvasIhdr.clone();
		putInt(ihdr, 0, rect[2]);
		putInt(ihdr, 4, rect[3]);
		return new Frame(standalone(ihdr, data.toByteArray()), rect[0], rect[1], rect[2], rect[3], blend, delay);
	}

	/** A bare single-image PNG from a header and its compressed data. */
	private static byte[] standalone(byte[] ihdr, byte[] zlib) {
		// The 64 bytes of headroom cover the signature, IHDR and the three chunk headers (57
		// bytes).
		ByteArrayOutputStream out = new ByteArrayOutputStream(zlib.length + 64);
		out.writeBytes(SIGNATURE);
		out.writeBytes(chunk("IHDR", ihdr));
		out.writeBytes(chunk("IDAT", zlib));
		out.writeBytes(chunk("IEND", new byte[0]));
		return out.toByteArray();
	}

	private static final class Writer {
		/** Compressed bytes gathered before they are written as one data chunk. */
		private static final int CHUNK_BYTES = 256 * 1024;

		private final OutputStream out;
		private final int width;
		private final int height;
		private final int frameCount;
		private int framesWritten;
		/** Shared by fcTL and fdAT, counting upward from 0 across the whole file. */
		private int sequence;
		/** Opaque ARGB of the last written frame; null until the first lands. */
		private int[] previous;

		Writer(OutputStream out, int width, int height, int frameCount, Map<String, String> tags) throws IOException {
			this.out = out;
			this.width = width;
			this.height = height;
			this.frameCount = frameCount;
			out.write(SIGNATURE);
			writeChunk("IHDR", PngEncoder.ihdr(width, height, true));
			byte[] actl = new byte[8];
			putInt(actl, 0, frameCount);
			putInt(actl, 4, 0); // loop forever
			writeChunk("acTL", actl);
			for (Map.Entry<String, String> entry : tags.entrySet()) {
				// The text chunks go out before any fcTL or IDAT.
				out.write(PngTextChunk.iTXtChunk(entry.getKey(), entry.getValue()));
			}
		}

		void frame(int[] argb, int delayMillis) throws IOException {
			if (framesWritten == frameCount) {
				throw new IllegalStateException("acTL promised " + frameCount + " frames");
			}
			if (argb.length != width * height) {
				throw new IOException("Frame " + framesWritten + " is not the same size as the first");
			}
			// Every pixel is forced opaque.
			int[] current = new int[argb.length];
			for (int i = 0; i < argb.length; i++) {
				// With every pixel opaque, blending "over" paints a later frame's patch exactly as
				// replacing it would, so only the changed rectangle needs to be stored.
				current[i] = argb[i] | 0xFF000000;
			}

			boolean first = previous == null;
			// The first frame always covers the whole canvas, because its data goes out as IDAT
			// and so doubles as the default image that non-animated readers show.
			FramePatch patch = first ? FramePatch.whole(current, width, height)
					: FramePatch.between(previous, current, width, height);

			byte[] fctl = new byte[26];
			// The first fcTL takes sequence number 0.
			putInt(fctl, 0, sequence++);
			putInt(fctl, 4, patch.width());
			putInt(fctl, 8, patch.height());
			putInt(fctl, 12, patch.x());
			putInt(fctl, 16, patch.y());
			// Only the low 16 bits are written. Delays from clampDelay already fit.
			putShort(fctl, 20, delayMillis);
			// A denominator of 1000 makes the numerator a count of milliseconds.
			putShort(fctl, 22, 1000);
			fctl[24] = 0; // dispose: none
			fctl[25] = (byte) (first ? 0 : 1); // blend: source for the first frame, over after it
			writeChunk("fcTL", fctl);

			// Compressed rows are buffered and written out as data chunks of
			// about CHUNK_BYTES each.
			ByteArrayOutputStream pending = new ByteArrayOutputStream(CHUNK_BYTES);
			PngEncoder.compressRows(patch.pixels(), patch.width(), patch.height(), true,
					(data, offset, length) -> {
						pending.write(data, offset, length);
						if (pending.size() >= CHUNK_BYTES) {
							// The first frame's data goes into IDAT chunks, which take no sequence
							// number; later frames use fdAT chunks, each numbered from the same
							// counter as fcTL.
							writeData(pending.toByteArray(), first);
							pending.reset();
						}
					});
			if (pending.size() > 0) {
				writeData(pending.toByteArray(), first);
			}

			// previous is this method's own opaque copy, so a caller reusing argb can't disturb
			// the next diff.
			previous = current;
			framesWritten++;
		}

		private void writeData(byte[] zlib, boolean first) throws IOException {
			if (first) {
				writeChunk("IDAT", zlib);
				return;
			}
			byte[] fdat = new byte[4 + zlib.length];
			putInt(fdat, 0, sequence++);
			System.arraycopy(zlib, 0, fdat, 4, zlib.length);
			writeChunk("fdAT", fdat);
		}

		void finish() throws IOException {
			if (framesWritten != frameCount) {
				// The header is already written; ending the file now would hand
				// readers one that lies about its own frame count.
				throw new IllegalStateException(
						"acTL promised " + frameCount + " frames, got " + framesWritten);
			}
			writeChunk("IEND", new byte[0]);
		}

		private void writeChunk(String type, byte[] data) throws IOException {
			out.write(chunk(type, data));
		}
	}

	static byte[] chunk(String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		// Twelve extra bytes hold the length, type and CRC. The CRC covers type and data but not
		// the length.
		byte[] out = new byte[12 + data.length];
		putInt(out, 0, data.length);
		System.arraycopy(typeBytes, 0, out, 4, 4);
		System.arraycopy(data, 0, out, 8, data.length);
		// The CRC fits in 32 bits, and the cast keeps its bit pattern.
		putInt(out, 8 + data.length, (int) crc.getValue());
		return out;
	}

	private static byte[] ihdrOf(byte[] png) throws IOException {
		requireSignature(png);
		// This needs the 8-byte signature, the 8-byte chunk header and 13 bytes of IHDR data.
		if (png.length < SIGNATURE.length + 8 + 13
				|| readInt(png, SIGNATURE.length) != 13
				|| !"IHDR".equals(type(png, SIGNATURE.length))) {
			throw new IOException("Not a PNG: no IHDR first");
		}
		return Arrays.copyOfRange(png, SIGNATURE.length + 8, SIGNATURE.length + 8 + 13);
	}

	private static void requireSignature(byte[] png) throws IOException {
		if (png.length < SIGNATURE.length
				|| !Arrays.equals(png, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length)) {
			throw new IOException("Not a PNG: bad signature");
		}
	}

	private static String type(byte[] png, int chunkStart) {
		return new String(png, chunkStart + 4, 4, StandardCharsets.US_ASCII);
	}

	/**
	 * Big-endian, as PNG stores all its integers.
	 */
	private static int readInt(byte[] data, int at) {
		return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16
				| (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
	}

	private static int readShort(byte[] data, int at) {
		return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
	}

	private static void putInt(byte[] target, int at, int value) {
		target[at] = (byte) (value >>> 24);
		target[at + 1] = (byte) (value >>> 16);
		target[at + 2] = (byte) (value >>> 8);
		target[at + 3] = (byte) value;
	}

	private static void putShort(byte[] target, int at, int value) {
		target[at] = (byte) (value >>> 8);
		target[at + 1] = (byte) value;
	}
}
