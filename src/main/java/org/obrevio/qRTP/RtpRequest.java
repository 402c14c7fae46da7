/*
 * Tracks one player's random-teleport search, combining the fixed parameters of the request with
 * mutable progress fields. The constructor sets only the final fields, so attempts, chunkLoadId,
 * running and loadingChunks start at 0 or false, and pendingCandidate and task start null.
 */
package org.obrevio.qRTP;

import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

final class RtpRequest {
    final UUID playerId;
    final String worldName;
    final Biome targetBiome;
    final boolean safeTeleport;
    final boolean bypassSafeTeleport;
    final boolean applyCooldown;
    final CommandSender feedbackSender;
    /**
     * Absolute wall-clock deadline computed once at construction; for example, created at 1000
     * with a 5000 ms timeout gives 6000.
     */
    final long deadlineMillis;

    int attempts;
    boolean running;
    boolean loadingChunks;
    int chunkLoadId;
    RtpCandidate pendingCandidate;
    BukkitTask task;

    RtpRequest(
        UUID playerId,
        String worldName,
        Biome targetBiome,
        boolean safeTeleport,
        boolean bypassSafeTeleport,
        boolean applyCooldown,
        CommandSender feedbackSender,
        long createdAtMillis,
        long timeoutMillis
    ) {
        this.playerId = playerId;
        this.worldName = worldName;
        this.targetBiome = targetBiome;
        this.safeTeleport = safeTeleport;
        this.bypassSafeTeleport = bypassSafeTeleport;
        this.applyCooldown = applyCooldown;
        this.feedbackSender = feedbackSender;
        this.deadlineMillis = createdAtMillis + timeoutMillis;
    }
}
