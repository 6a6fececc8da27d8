package com.cyvinor.voxelcam.client.screenshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Builds a re-encoded WebP copy of an APNG that fits under a size limit, such
 * as Discord's.
 */
public final class SmallerShareCopy {

    public static final long DISCORD_LIMIT_BYTES = 10_000_000;
    /** Stop shrinking below this width. */
    static final int MIN_WIDTH = 160;
    /** Aim a little under the limit when estimating the next scale. */
    static final double HEADROOM = 0.85;
    /** Bounded so a pathological frame never spins here. */
    private static final int ATTEMPTS = 4;

    private SmallerShareCopy() {
    }

    /** Whether a saved file is too large for Discord's limit. */
    public static boolean tooBigForDiscord(File file) {
        return file.isFile() && file.length() > DISCORD_LIMIT_BYTES;
    }

    public static String megabytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / 1_000_000.0);
    }

    /**
     * Writes the WebP version of an APNG to a fresh temporary directory, named
     * after the source with a {@code _discord} suffix.
     *
     * @return the written file
     */
    public static File make(File apng, long fullSize, long limitBytes,
                            AnimatedPng.PixelDecoder decoder) throws IOException {
        byte[] apngBytes = Files.readAllBytes(apng.toPath());
        List<AnimatedPng.Frame> frames = AnimatedPng.splitFrames(apngBytes);
        PngDimensions.Dimensions size = PngDimensions.read(apng);
        if (frames.isEmpty() || size == null) {
            throw new IOException(apng.getName() + " is not an animation this mod wrote");
        }

        // File size is not linear in pixel count, so the first guess will
        // usually miss. Estimate, encode, and correct by the square root.
        double scale = scaleFor(fullSize, limitBytes);

        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            // Width stays between MIN_WIDTH and the source width, rounded down to even; 1920 wide
            // at scale 0.5 gives 960.
            int targetWidth = Math.min(size.width(), Math.max(MIN_WIDTH, evenRound(size.width() * scale)));
            // Height follows the source aspect ratio and is at least 2; 1920x1080 at width 960
            // gives 540.
            int targetHeight = Math.max(2, evenRound(targetWidth * (double) size.height() / size.width()));

            byte[] webp = encode(frames, size.width(), size.height(), targetWidth, targetHeight, decoder);
            if (webp.length <= limitBytes) {
                return write(apng, webp);
            }
            // A floored attempt left nowhere to go; do not adjust toward it.
            if (targetWidth <= MIN_WIDTH) {
                break;
            }

            // Past the limit, shrink: scale by how far over we were.
            scale *= Math.sqrt((limitBytes * HEADROOM) / webp.length);
        }

        // Reached after ATTEMPTS misses, or when a copy already at MIN_WIDTH is still too large.
        throw new IOException("Could not fit " + apng.getName() + " under " + limitBytes + " bytes");
    }

    /**
     * Treats the size ratio as a pixel-count ratio and returns the matching
     * linear scale, capped at 1 so the copy is never larger than the source.
     */
    static double scaleFor(long fullSize, long limitBytes) {
        // A source of 20,000,000 bytes against a 10,000,000 limit gives sqrt(8,500,000 /
        // 20,000,000), about 0.65. Max(1, ...) avoids dividing by zero.
        return Math.min(1.0, Math.sqrt((limitBytes * HEADROOM) / Math.max(1, fullSize)));
    }

    private static int evenRound(double value) {
        // Rounds down to an even number, never below 2; 961.7 gives 960.
        return Math.max(2, (int) Math.floor(value / 2) * 2);
    }

    private static byte[] encode(List<AnimatedPng.Frame> frames, int fullWidth, int fullHeight,
                                 int width, int height, AnimatedPng.PixelDecoder decoder) throws IOException {
        // One canvas is kept for all frames, so each frame is drawn over the result of the frames
        // before it, starting from all-zero pixels.
        int[] canvas = new int[fullWidth * fullHeight];
        AnimatedWebp webp = new AnimatedWebp(width, height);

        for (AnimatedPng.Frame frame : frames) {
            // Composite at FULL resolution, then scale the result. Downscaling
            // each patch on its own would smear the delta rectangles against
            // empty space and the animation would visibly jump.
            FramePatch patch = new FramePatch(frame.x(), frame.y(), frame.width(), frame.height(),
                    decoder.argb(frame.png()));
            patch.composite(canvas, fullWidth, frame.blend());

            webp.frame(ArgbImages.downscale(canvas, fullWidth, fullHeight, width, height), frame.delayMillis());
        }
        return webp.finish();
    }

    private static File write(File apng, byte[] webp) throws IOException {
        String name = apng.getName();
        // Drops a ".png" ending in any case, so "Shot.PNG" becomes "Shot_discord.webp"; other
        // names are kept whole.
        int dot = name.toLowerCase(Locale.ROOT).endsWith(".png") ? name.length() - 4 : name.length();

        // The copy lives in its own temp directory; both are removed on exit.
        Path dir = Files.createTempDirectory("voxelcam-share-");
        Path file = dir.resolve(name.substring(0, dot) + "_discord.webp");
        Files.write(file, webp);
        // Registered before the file: deleteOnExit removes paths in reverse order of registration,
        // so the file goes first and the directory is empty when its turn comes.
        dir.toFile().deleteOnExit();
        file.toFile().deleteOnExit();
        return file.toFile();
    }

    /** Removes a copy made by {@link #make} and its directory. Ignores null. */
    public static void discard(File copy) {
        if (copy == null) return;
        try {
            Files.deleteIfExists(copy.toPath());
            // The directory is only removed once empty; any failure here is ignored.
            Files.deleteIfExists(copy.toPath().getParent());
        } catch (IOException ignored) {
        }
    }
}
