/*
 * Keeps one record per boss bar id, which added, progressed and renamed update as bar events
 * arrive; removed consults it to decide whether a disappearance was a defeat. Either of two
 * signals counts as a defeat: a dying entity of that name, which the caller reports, or the bar
 * emptying shortly before removal. Ticks come from the caller and are only compared with one
 * another.
 */
package com.cyvinor.voxelcam.client.screenshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/// Follows the boss bars on screen and tells a defeated boss from a bar that
/// merely went away. Fed by [BossBarSignal].
public final class BossBarTracker {
    /// A bar that emptied at most this many ticks before its removal was emptied by the defeat.
    static final long EMPTIED_WITHIN_TICKS = 100;
    private static final long NEVER = Long.MIN_VALUE;

    /// A defeated boss, by its bar's name.
    public record Defeat(String name) {}

    private static final class Bar {
        String name;
        /// The progress the bar was added with.
        final float baseline;
        float progress;
        /// When the progress last reached zero; [#NEVER] while it is above zero.
        long emptiedAtTick = NEVER;

        Bar(String name, float progress) {
            this.name = name;
            this.baseline = progress;
            this.progress = progress;
        }
    }

    private final Map<UUID, Bar> bars = new HashMap<>();

    /// Records a new bar and its progress baseline; an appearance is no moment.
    public void added(UUID id, String name, float progress, long tick) {
        // Adding the same id again replaces the bar, which resets its baseline and its empty tick.
        bars.put(id, new Bar(name, progress));
    }

    /**
     * The tick is recorded only on the step from above zero to zero, so further updates at zero
     * keep the first empty tick, and any rise above zero clears it. Unknown ids are ignored.
     */
    public void progressed(UUID id, float progress, long tick) {
        Bar bar = bars.get(id);
        if (bar == null) return;
        if (progress > 0) {
            bar.emptiedAtTick = NEVER;
        } else if (bar.progress > 0) {
            bar.emptiedAtTick = tick;
        }
        bar.progress = progress;
    }

    public void renamed(UUID id, String name) {
        Bar bar = bars.get(id);
        if (bar != null) bar.name = name;
    }

    /// Forgets the bar, and reports a defeat when it was known and either a living
    /// entity of its name is dying, or its progress fell from its baseline to zero
    /// within [#EMPTIED_WITHIN_TICKS] before [tick]. Otherwise null.
    public Defeat removed(UUID id, long tick, boolean dyingInLevel) {
        Bar bar = bars.remove(id);
        if (bar == null) return null;
        // Example: a bar emptied at tick 500 counts when removed at 580 (80 <= 100) but not at
        // 601. A bar added at zero never counts, because its baseline is 0.
        boolean emptiedJustNow = bar.baseline > 0 && bar.emptiedAtTick != NEVER
                && tick - bar.emptiedAtTick <= EMPTIED_WITHIN_TICKS;
        return dyingInLevel || emptiedJustNow ? new Defeat(bar.name) : null;
    }

    /// The bar's current name, or null for an unknown bar.
    public String nameOf(UUID id) {
        Bar bar = bars.get(id);
        return bar == null ? null : bar.name;
    }
}
