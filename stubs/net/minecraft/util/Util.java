// Stand-in for the game's Util: its millisecond clock.
package net.minecraft.util;

import java.util.function.LongSupplier;

public final class Util {
    /** The clock behind {@link #getMillis()}, in nanoseconds; tests may swap in a fake one. */
    public static LongSupplier timeSource = System::nanoTime;

    private Util() {
    }

    public static long getMillis() {
        return timeSource.getAsLong() / 1_000_000L;
    }
}
