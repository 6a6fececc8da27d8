package com.cyvinor.voxelcam.client.screenshot;

/// A moment in play that [AutoCapture] takes a screenshot of.
public enum MomentTrigger {
    /// A boss's bar went away because the boss was defeated (see [BossBarSignal]).
    BOSS_DEFEATED
}
