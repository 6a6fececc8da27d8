/*
 * Turns a frame's ARGB pixels into a tagged PNG file away from the render thread. save resolves
 * the screenshots directory on the calling thread and hands the encode-and-write job to submit.
 * submit counts the job in IN_FLIGHT before queueing it on the single saver thread, and uncounts
 * it when the job ends, so jobs run strictly in the order they were submitted. write streams the
 * encoder's bytes with the iTXt chunks inserted after IHDR, and claims the first free file name.
 */
package com.cyvinor.voxelcam.client.screenshot;

import com.cyvinor.voxelcam.client.VoxelCamClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

/// Saves captured frames as tagged PNGs in the game directory's `screenshots/`,
/// one after another on a single background thread, and counts the saves in
/// flight for the "Saving…" indicator ([CaptureStatus#beforeFrame]).
public final class ScreenshotHandler {
    /**
     * Raised on the caller's thread before the job is queued and lowered on the saver thread, so a
     * read made straight after save already counts that save.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon, so it does not keep the game process alive.
        Thread thread = new Thread(runnable, "VoxelCam Screenshot Saver");
        thread.setDaemon(true);
        return thread;
    });
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT);

    private ScreenshotHandler() {}

    /// Saves begun and not yet finished.
    public static int savesInFlight() {
        return IN_FLIGHT.get();
    }

    /// The current local time, as screenshot names begin with it.
    static String timestamp() {
        return LocalDateTime.now().format(STAMP);
    }

    /// Saves [argb] as `screenshots/<stem>.png` (numbered when that name is
    /// taken) with [tags] spliced in after IHDR. The future gives the file; a
    /// failure is logged and posted as a `FAILED` note.
    public static CompletableFuture<File> save(int[] argb, int width, int height, String stem, Map<String, String> tags) {
        // Read here on the caller's thread; the queued job only captures the resulting File.
        File dir = new File(Minecraft.getInstance().gameDirectory, "screenshots");
        return submit(() -> {
            try {
                // Encoding also runs on the saver thread and reads argb there, so the caller must
                // not change the array after calling save.
                return write(PngEncoder.encode(argb, width, height), dir, stem, tags);
            } catch (IOException | RuntimeException e) {
                VoxelCamClient.LOGGER.error("Failed to save screenshot {}", stem, e);
                CaptureStatus.post(CaptureStatus.Kind.FAILED, "voxelcam.failed.screenshot");
                // Rethrowing lets submit complete the future exceptionally, so callers see the
                // failure as well as the note.
                throw e;
            }
        });
    }

    /// Runs [work] on the save thread, after the saves already queued, counted as
    /// a save in flight until it and its future's callbacks are done.
    static <T> CompletableFuture<T> submit(Callable<T> work) {
        IN_FLIGHT.incrementAndGet();
        CompletableFuture<T> result = new CompletableFuture<>();
        SAVER.execute(() -> {
            try {
                // Callbacks attached before this completion run here, ahead of the finally block,
                // which is why they still count as in flight.
                result.complete(work.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            } finally {
                IN_FLIGHT.decrementAndGet();
            }
        });
        return result;
    }

    private static File write(byte[] png, File dir, String stem, Map<String, String> tags) throws IOException {
        Files.createDirectories(dir.toPath());
        // The tags go right after the signature and the IHDR chunk with its CRC.
        int afterIhdr = PngTextChunk.HEADER_LENGTH + 4;
        // n = 1 tries stem.png, then stem_2.png, stem_3.png and so on: with shot.png and
        // shot_2.png present, the save lands in shot_3.png.
        for (int n = 1; ; n++) {
            Path path = dir.toPath().resolve(n == 1 ? stem + ".png" : stem + "_" + n + ".png");
            // CREATE_NEW never overwrites: a taken name moves on to the next number.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE_NEW))) {
                out.write(png, 0, afterIhdr);
                // Each tag becomes its own iTXt chunk, in the map's iteration order.
                for (Map.Entry<String, String> tag : tags.entrySet()) {
                    out.write(PngTextChunk.iTXtChunk(tag.getKey(), tag.getValue()));
                }
                out.write(png, afterIhdr, png.length - afterIhdr);
            } catch (FileAlreadyExistsException taken) {
                continue;
            }
            // Reached only after try-with-resources has flushed and closed the stream, so the
            // returned file is complete.
            return path.toFile();
        }
    }
}
