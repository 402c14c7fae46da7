/*
 * Handles random teleports through three commands: /rtp for players (optionally to a named world
 * or a biome), /rtpas for an admin acting on another player, and /qrtp reload. A player request
 * passes permission, world filter, busy, cooldown and state checks, then either runs a
 * once-per-second countdown or is submitted at once into a capped set of concurrent searches with
 * a FIFO queue behind it. Each running search is a per-tick task that picks random points in a
 * ring around a center, prepares their chunks (async through a reflectively found method when
 * present, otherwise synchronously), validates the landing and teleports, updating persistent
 * stats and cooldowns. Countdowns, requests, queue and counters live in fields mutated on the main
 * thread, while event handlers cancel work on death, quit, damage, movement, world change or
 * mounting. Messages come from messages.yml with placeholder, prefix and wrapper handling, and a
 * throttled async check against the Modrinth API reports newer versions.
 */
package org.obrevio.qRTP;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bstats.bukkit.Metrics;
import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as its own event listener in onEnable, so the handlers below share all of its
 * state directly.
 */
public final class QRTP extends JavaPlugin implements Listener {

    /**
     * Set by loadPlayerData; the same file and YAML object are handed to the PlaceholderAPI
     * expansion, so both read the stats that teleportPlayer writes.
     */
    private File playerDataFile;
    private YamlConfiguration playerData;
    private FileConfiguration messages;
    /**
     * Replaced as a whole on reload; a request stores only some values at submission, and the
     * search reads the rest from whatever settings are current.
     */
    private RtpSettings settings;
    /**
     * Rebuilt whenever settings change, because it is constructed from a settings object.
     */
    private SafeLocationValidator safeLocationValidator;

    /**
     * Player UUID to the epoch millisecond at which that player's cooldown ends. Entries are
     * written after a successful teleport and removed lazily in isOnCooldown; they are held only
     * in memory.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * At most one session per player while its countdown task runs; isActive treats a session here
     * as a busy player.
     */
    private final Map<UUID, CountdownSession> countdowns = new HashMap<>();
    /**
     * Holds every request from submission until finishRequestLifecycle, whether queued or running.
     * Async chunk completions compare against this map to detect requests that were replaced or
     * ended.
     */
    private final Map<UUID, RtpRequest> activeRequests = new HashMap<>();
    /**
     * Requests waiting for a search slot. A request added here is also in activeRequests, and
     * finishRequestLifecycle removes it from both.
     */
    private final Queue<RtpRequest> requestQueue = new ArrayDeque<>();

    /**
     * Both suggestion lists are immutable copies rebuilt by refreshTabSuggestions on enable and
     * reload, so worlds loaded later are not suggested until the next reload.
     */
    private List<String> worldTabSuggestions = List.of();
    private List<String> biomeTabSuggestions = List.of();
    /**
     * Number of requests whose running flag is true. It is compared against maxConcurrentSearches
     * and decremented only for running requests in finishRequestLifecycle.
     */
    private int runningSearches = 0;
    /**
     * Re-entrancy guard: processQueue can end a queued request through failSearchLimit, which
     * calls finishRequestLifecycle and so processQueue again; the inner call returns at once.
     */
    private boolean processingQueue = false;
    /** Set while player.teleport runs, so the world change it fires does not cancel the request. */
    private UUID teleportingPlayerId;
    /**
     * Keeps the slow synchronous chunk load warning to a single log line for as long as this
     * plugin instance lives; reload does not reset it.
     */
    private boolean syncChunkLoadWarningLogged = false;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Reflective handle to a getChunkAtAsync method on the world class, or null when none was
     * found; the checked flag stops the lookup from being repeated.
     */
    private Method asyncChunkLoadMethod;
    private boolean asyncChunkLoadMethodChecked = false;
    /**
     * Volatile because the async update task writes these fields while the main thread reads them
     * in startUpdateCheck and onPlayerJoin.
     */
    private volatile UpdateStatus updateStatus;
    private volatile boolean updateCheckRunning = false;
    private volatile long lastUpdateCheckMillis = 0L;

    /**
     * VALIDATION_FAILED rejects only the current candidate so the search continues, while FAILED
     * ends the whole request.
     */
    private enum TeleportResult {
        SUCCESS,
        VALIDATION_FAILED,
        FAILED
    }

    /**
     * LOADING means async futures are pending and the request's loadingChunks flag is set until
     * completeChunkLoad runs.
     */
    private enum ChunkPreparationResult {
        READY,
        LOADING,
        FAILED
    }

    /**
     * Only REJECTED lets a tick go on to a fresh candidate; WAITING hands control to the async
     * chunk completion, and the other two mean the request has already been finished.
     */
    private enum CandidateOutcome {
        TELEPORTED,
        REJECTED,
        WAITING,
        FAILED
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        ConfigVersionManager.updateAll(this);
        reloadConfig();
        loadMessages();
        this.settings = RtpSettingsLoader.load(this);
        this.safeLocationValidator = new SafeLocationValidator(settings);
        this.asyncChunkLoadMethod = detectAsyncChunkLoadMethod();
        refreshTabSuggestions();

        getLogger().info(
                "\n  ██████╗ ██████╗ ████████╗██████╗" +
                 "\n ██╔═══██╗██╔══██╗╚══██╔══╝██╔══██╗" +
                 "\n ██║   ██║██████╔╝   ██║   ██████╔╝" +
                 "\n ██║▄▄ ██║██╔══██╗   ██║   ██╔═══╝" +
                 "\n ╚██████╔╝██║  ██║   ██║   ██║" +
                 "\n  ╚══▀▀═╝ ╚═╝  ╚═╝   ╚═╝   ╚═╝" +
                 "\n--------------------------------------" +
                 "\nqRTP Plugin v" + getDescription().getVersion() + " enabled!" +
                 "\n--------------------------------------\n");

        // Starts bStats metrics reporting for this plugin.
        new Metrics(this, 27460);

        loadPlayerData();
        getServer().getPluginManager().registerEvents(this, this);
        // The placeholder expansion is registered only when PlaceholderAPI is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new QrtpExpansion(this, playerData, playerDataFile).register();
        }
        startUpdateCheck();
    }

    @Override
    public void onDisable() {
        // Cancels all countdowns and searches without messaging players, then writes stats to
        // disk.
        cancelAllRtpWork(false, null);
        savePlayerData();
    }

    /**
     * Probes loaded worlds and returns the first one whose class exposes an async chunk loading
     * method. The checked flag is set on both paths, so getAsyncChunkLoadMethod uses this result
     * instead of probing again.
     */
    private Method detectAsyncChunkLoadMethod() {
        for (World world : getServer().getWorlds()) {
            Method method = findAsyncChunkLoadMethod(world);
            if (method != null) {
                asyncChunkLoadMethodChecked = true;
                return method;
            }
        }

        asyncChunkLoadMethodChecked = true;
        getLogger().fine("Paper async chunk loading was not detected. qRTP will use bounded sync chunk loading fallback.");
        return null;
    }

    /**
     * Prefers the four-parameter overload (two int coordinates and two booleans), then the
     * three-parameter one; requestChunkLoadAsync chooses its argument list by the parameter count
     * of whichever is found.
     */
    private Method findAsyncChunkLoadMethod(World world) {
        Class<?> worldClass = world.getClass();
        try {
            return worldClass.getMethod("getChunkAtAsync", int.class, int.class, boolean.class, boolean.class);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            return worldClass.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private void startUpdateCheck() {
        // Gates run in order: disabled in config clears any stored update notice, a check already
        // in flight or one made within the interval skips, and a blank project name only logs.
        // Reload calls this too, so reloading inside the interval does not re-check.
        if (!getConfig().getBoolean("updates.check-for-updates", true)) {
            updateStatus = null;
            return;
        }

        if (updateCheckRunning) {
            return;
        }

        // The interval is floored at one minute: a configured 0 becomes 60,000 ms, and the default
        // 60 gives 3,600,000 ms. A zero last-check time means no check has run yet, so the first
        // call always passes.
        long checkIntervalMillis = Math.max(1L, getConfig().getLong("updates.check-interval-minutes", 60L)) * 60_000L;
        long now = System.currentTimeMillis();
        if (lastUpdateCheckMillis > 0L && now - lastUpdateCheckMillis < checkIntervalMillis) {
            return;
        }

        String project = getConfig().getString("updates.modrinth-project", "qrtp");
        if (project == null || project.isBlank()) {
            getLogger().warning("updates.modrinth-project is empty. Skipping qRTP update check.");
            return;
        }

        // Both flags are set before scheduling, so a second call made while the request is in
        // flight returns early.
        updateCheckRunning = true;
        lastUpdateCheckMillis = now;

        // Runs off the main thread and touches only volatile fields and the logger.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                String latestVersion = fetchLatestModrinthVersion(project);
                if (latestVersion == null || latestVersion.isBlank()) {
                    getLogger().fine("qRTP update check returned no version.");
                    return;
                }

                String currentVersion = getDescription().getVersion();
                if (isNewerVersion(latestVersion, currentVersion)) {
                    updateStatus = new UpdateStatus(latestVersion);
                    getLogger().warning("A newer qRTP version is available on Modrinth: current " + currentVersion + ", latest " + latestVersion + ".");
                } else {
                    updateStatus = null;
                    getLogger().fine("qRTP is up to date. Current: " + currentVersion + ", latest: " + latestVersion + ".");
                }
            } catch (IOException | InterruptedException | RuntimeException exception) {
                if (exception instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                getLogger().fine("qRTP update check failed: " + exception.getMessage());
            } finally {
                // Cleared in finally so an early return for an empty version or any caught failure
                // still allows later checks.
                updateCheckRunning = false;
            }
        });
    }

    private String fetchLatestModrinthVersion(String project) throws IOException, InterruptedException {
        // The project name is URL-encoded, and the query string carries a percent-encoded JSON
        // array of loader names as a filter. The request times out after five seconds, and any
        // non-2xx status yields null.
        String encodedProject = URLEncoder.encode(project, StandardCharsets.UTF_8);
        URI uri = URI.create("https://api.modrinth.com/v2/project/" + encodedProject + "/version?loaders=%5B%22paper%22,%22spigot%22,%22purpur%22%5D");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", "qRTP/" + getDescription().getVersion() + " (Minecraft plugin update check)")
                .GET()
                .build();

        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            getLogger().fine("Modrinth update check returned HTTP " + response.statusCode() + ".");
            return null;
        }

        // Takes the first version_number string in the body by regex rather than parsing the JSON;
        // no match yields null.
        Matcher matcher = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"").matcher(response.body());
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Strips one leading v, splits on runs of non-digits and compares the pieces numerically, with
     * missing pieces counting as 0. For example, 1.10.0 against 1.9.2 gives parts [1,10,0] and
     * [1,9,2], which differ first at 10 > 9, so the result is true. When all numbers tie, the code
     * falls back to a case-insensitive string comparison of the inputs, unless the stripped
     * strings are equal.
     */
    private boolean isNewerVersion(String latestVersion, String currentVersion) {
        String latest = latestVersion.replaceFirst("^[vV]", "");
        String current = currentVersion.replaceFirst("^[vV]", "");
        String[] latestParts = latest.split("[^0-9]+");
        String[] currentParts = current.split("[^0-9]+");

        int max = Math.max(latestParts.length, currentParts.length);
        for (int index = 0; index < max; index++) {
            int latestValue = parseVersionPart(latestParts, index);
            int currentValue = parseVersionPart(currentParts, index);
            if (latestValue > currentValue) {
                return true;
            }
            if (latestValue < currentValue) {
                return false;
            }
        }

        return !latest.equalsIgnoreCase(current) && latestVersion.compareToIgnoreCase(currentVersion) > 0;
    }

    /**
     * Out-of-range or blank pieces count as 0. A blank piece arises when the text starts with a
     * non-digit, since "release-1.0" splits to "", "1", "0". A digit run too long for an int also
     * yields 0.
     */
    private int parseVersionPart(String[] parts, int index) {
        if (index >= parts.length || parts[index].isBlank()) {
            return 0;
        }

        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("qrtp")) {
            return handleQrtpCommand(sender, args);
        }

        if (command.getName().equalsIgnoreCase("rtpas")) {
            return handleAdminRtp(sender, args);
        }

        if (!command.getName().equalsIgnoreCase("rtp")) {
            return false;
        }

        if (sender instanceof Player player) {
            return handlePlayerRtp(player, args);
        }

        sendToSender(sender, formatMessage("player-only-message"));
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("qrtp")) {
            if (args.length == 1 && sender.hasPermission("qrtp.admin.reload")) {
                return filterSuggestions(List.of("reload"), args[0]);
            }
            return Collections.emptyList();
        }

        if (!command.getName().equalsIgnoreCase("rtp")) {
            return Collections.emptyList();
        }

        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        if (!player.hasPermission("qrtp.rtp")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>(2);
            if (player.hasPermission("qrtp.rtp.world")) {
                subcommands.add("world");
            }
            if (player.hasPermission("qrtp.rtp.biome")) {
                subcommands.add("biome");
            }
            return filterSuggestions(subcommands, args[0]);
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("world") && player.hasPermission("qrtp.rtp.world")) {
                return filterSuggestions(worldTabSuggestions, args[1]);
            }
            if (args[0].equalsIgnoreCase("biome") && player.hasPermission("qrtp.rtp.biome")) {
                return filterSuggestions(biomeTabSuggestions, args[1]);
            }
        }

        return Collections.emptyList();
    }

    private boolean handleQrtpCommand(CommandSender sender, String[] args) {
        // Usage is checked before permission, so a sender without the reload permission sees the
        // usage text for malformed input.
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) {
            sendToSender(sender, formatMessage("qrtp-usage-message"));
            return true;
        }

        if (!sender.hasPermission("qrtp.admin.reload")) {
            sendToSender(sender, formatMessage("no-permission-message"));
            return true;
        }

        try {
            ConfigVersionManager.updateAll(this);
            reloadConfig();
            // New messages and settings are built into locals first, so an exception while loading
            // them leaves the previous fields in place. The config file itself has already been
            // reloaded by then.
            FileConfiguration reloadedMessages = loadMessagesConfiguration();
            RtpSettings reloadedSettings = RtpSettingsLoader.load(this);

            this.messages = reloadedMessages;
            this.settings = reloadedSettings;
            this.safeLocationValidator = new SafeLocationValidator(settings);
            this.asyncChunkLoadMethod = detectAsyncChunkLoadMethod();
            refreshTabSuggestions();
            // Running and queued work is cancelled with a notice, because the new settings and
            // validator would otherwise apply to searches that started under the old ones.
            cancelAllRtpWork(true, "reload-cancelled-message");

            sendToSender(sender, formatMessage("reload-success-message"));
            startUpdateCheck();
        } catch (RuntimeException exception) {
            getLogger().warning("Failed to reload qRTP: " + exception.getMessage());
            sendToSender(sender, formatMessage("reload-failed-message"));
        }
        return true;
    }

    /**
     * Expects player, mode and value, and ignores any extra arguments. Biome mode keeps the
     * target's current world. This path skips the world filter, cooldown check and countdown, and
     * passes applyCooldown false with the admin as feedback sender; submitRtpRequest still rejects
     * busy or not-ready targets.
     */
    private boolean handleAdminRtp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("qrtp.admin.rtpas")) {
            sendToSender(sender, formatMessage("no-permission-message"));
            return true;
        }

        if (args.length < 3) {
            sendToSender(sender, formatMessage("rtpas-usage-message"));
            return true;
        }

        Player target = getServer().getPlayer(args[0]);
        if (target == null) {
            sendToSender(sender, formatMessage("player-not-online-message", Map.of("{player}", args[0])));
            return true;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        World targetWorld = target.getWorld();
        Biome targetBiome = null;
        if (mode.equals("world")) {
            targetWorld = getServer().getWorld(args[2]);
            if (targetWorld == null) {
                sendToSender(sender, formatMessage("world-not-found-message", Map.of("{world}", args[2])));
                return true;
            }
        } else if (mode.equals("biome")) {
            targetBiome = parseBiome(args[2]);
            if (targetBiome == null) {
                sendToSender(sender, formatMessage("invalid-biome-message", Map.of("{biome}", args[2])));
                return true;
            }
        } else {
            sendToSender(sender, formatMessage("rtpas-invalid-mode-message"));
            return true;
        }

        submitRtpRequest(target, targetWorld, targetBiome, false, sender);
        return true;
    }

    /**
     * Any first argument other than world or biome falls through to the player's current world
     * with no biome. For subcommands the usage text is shown before the permission check. The
     * world filter and cooldown helpers send their own messages, so those branches only return.
     */
    private boolean handlePlayerRtp(Player player, String[] args) {
        if (!player.hasPermission("qrtp.rtp")) {
            sendToPlayer(player, formatMessage("no-permission-message"));
            return true;
        }

        World targetWorld = player.getWorld();
        Biome targetBiome = null;
        if (args.length >= 1) {
            String subCommand = args[0].toLowerCase(Locale.ROOT);
            if (subCommand.equals("world")) {
                if (args.length < 2) {
                    sendToPlayer(player, formatMessage("rtp-world-usage-message"));
                    return true;
                }
                if (!player.hasPermission("qrtp.rtp.world")) {
                    sendToPlayer(player, formatMessage("no-permission-message"));
                    return true;
                }

                targetWorld = getServer().getWorld(args[1]);
                if (targetWorld == null) {
                    sendToPlayer(player, formatMessage("world-not-found-message", Map.of("{world}", args[1])));
                    return true;
                }
            } else if (subCommand.equals("biome")) {
                if (args.length < 2) {
                    sendToPlayer(player, formatMessage("rtp-biome-usage-message"));
                    return true;
                }
                if (!player.hasPermission("qrtp.rtp.biome")) {
                    sendToPlayer(player, formatMessage("no-permission-message"));
                    return true;
                }

                targetBiome = parseBiome(args[1]);
                if (targetBiome == null) {
                    sendToPlayer(player, formatMessage("invalid-biome-message", Map.of("{biome}", args[1])));
                    return true;
                }
            }
        }

        if (!isWorldAllowed(player, targetWorld)) {
            return true;
        }

        if (isActive(player.getUniqueId())) {
            sendToPlayer(player, formatMessage("already-processing-message"));
            return true;
        }

        if (isOnCooldown(player)) {
            return true;
        }

        if (!isPlayerReady(player)) {
            sendToPlayer(player, formatMessage("invalid-state-message"));
            return true;
        }

        // A countdown runs only when countdownSeconds is positive and the player lacks a countdown
        // bypass; otherwise the request is submitted at once with the cooldown applied.
        if (settings.countdownSeconds > 0 && !hasBypass(player, "qrtp.bypass.countdown")) {
            startCountdown(player, targetWorld, targetBiome);
        } else {
            submitRtpRequest(player, targetWorld, targetBiome, true, null);
        }
        return true;
    }

    /**
     * The task repeats every 20 ticks. On each run it checks online state, readiness and movement
     * before counting, and a countdown of 3 shows 3, 2 and 1 on three runs, then submits on the
     * fourth. The start location is cloned so later player movement cannot change the reference
     * point.
     */
    private void startCountdown(Player player, World targetWorld, Biome targetBiome) {
        UUID uuid = player.getUniqueId();
        Location startLocation = player.getLocation().clone();
        BukkitRunnable runnable = new BukkitRunnable() {
            private int seconds = settings.countdownSeconds;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancelCountdown(uuid, false, null);
                    return;
                }

                if (!isPlayerReady(player)) {
                    cancelCountdown(uuid, true, "invalid-state-message");
                    return;
                }

                if (settings.countdownCancelOnMove && hasMoved(startLocation, player.getLocation())) {
                    cancelCountdown(uuid, true, "countdown-cancel-message");
                    return;
                }

                if (seconds <= 0) {
                    // The session is removed before submission, because isActive would otherwise
                    // see the countdown and reject the request as already processing.
                    countdowns.remove(uuid);
                    cancel();
                    submitRtpRequest(player, targetWorld, targetBiome, true, null);
                    return;
                }

                showTitleToPlayer(
                        player,
                        formatVisualMessage("countdown-message", Map.of("{countdown}", String.valueOf(seconds))),
                        Component.empty()
                );
                playSoundByName(player, settings.countdownSoundName);
                seconds--;
            }
        };

        BukkitTask task = runnable.runTaskTimer(this, 0L, 20L);
        countdowns.put(uuid, new CountdownSession(startLocation, task));
    }

    /**
     * Re-checks busy and ready state, since the countdown path arrives here seconds after the
     * command's own checks. The request records the world by name, the safe-teleport flags, the
     * start time and the timeout, and it enters activeRequests before it is started or queued.
     */
    private void submitRtpRequest(Player player, World targetWorld, Biome targetBiome, boolean applyCooldown, CommandSender feedbackSender) {
        UUID uuid = player.getUniqueId();
        if (isActive(uuid)) {
            sendToPlayer(player, formatMessage("already-processing-message"));
            return;
        }

        if (!isPlayerReady(player)) {
            sendToPlayer(player, formatMessage("invalid-state-message"));
            return;
        }

        RtpRequest request = new RtpRequest(
                uuid,
                targetWorld.getName(),
                targetBiome,
                settings.safeTeleportEnabled,
                hasBypass(player, "qrtp.bypass.safeteleport"),
                applyCooldown,
                feedbackSender,
                System.currentTimeMillis(),
                settings.timeoutMillis
        );

        activeRequests.put(uuid, request);

        // A free slot starts the search immediately. When the queue has reached queueSize the
        // request is dropped again and the player is told, so a queueSize of 0 rejects all
        // overflow. The admin is told too, unless the admin is the target player.
        if (runningSearches < settings.maxConcurrentSearches) {
            startSearch(request);
            sendToPlayer(player, formatMessage("search-start-message"));
        } else if (requestQueue.size() >= settings.queueSize) {
            activeRequests.remove(uuid);
            if (settings.debugValidationRejections) {
                getLogger().info("Rejecting RTP request for " + uuid + ": queue full (" + requestQueue.size() + "/" + settings.queueSize + ")");
            }
            sendToPlayer(player, formatMessage("queue-full-message"));
            if (feedbackSender != null && feedbackSender != player) {
                sendToSender(feedbackSender, formatMessage("admin-queue-full-message", Map.of("{player}", player.getName())));
            }
        } else {
            requestQueue.add(request);
            sendToPlayer(player, formatMessage("request-queued-message"));
        }
    }

    /**
     * Counts the slot before scheduling a task that runs every tick. The task handle is stored on
     * the request so finishRequestLifecycle and cancelAllRtpWork can stop it.
     */
    private void startSearch(RtpRequest request) {
        request.running = true;
        runningSearches++;

        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                processSearchTick(request);
            }
        };

        request.task = runnable.runTaskTimer(this, 0L, 1L);
    }

    /**
     * Each tick checks in order: timeout, player gone (finished silently), invalid state, missing
     * world, and an async chunk load in progress, in which case the tick waits. It then resumes a
     * candidate whose chunks finished loading, and finally tries fresh candidates within the
     * per-tick budget and the overall maxAttempts.
     */
    private void processSearchTick(RtpRequest request) {
        if (isExpired(request)) {
            failSearchLimit(request, noSafeLocationMessageKey(request, "search-timeout-message"), "timeout");
            return;
        }

        Player player = getServer().getPlayer(request.playerId);
        if (player == null || !player.isOnline()) {
            finishRequestLifecycle(request);
            return;
        }

        if (!isPlayerReady(player)) {
            failRequest(request, "invalid-state-message");
            return;
        }

        World world = getServer().getWorld(request.worldName);
        if (world == null) {
            failRequest(request, "world-not-found-message");
            return;
        }

        if (request.loadingChunks) {
            return;
        }

        if (request.pendingCandidate != null) {
            // The pending candidate is cleared before it is retried, so a rejection does not retry
            // it again. If it needs more chunks, a new async round starts and completeChunkLoad
            // sets it again.
            RtpCandidate pendingCandidate = request.pendingCandidate;
            request.pendingCandidate = null;
            CandidateOutcome outcome = tryPreparedCandidate(request, player, world, pendingCandidate);
            if (outcome == CandidateOutcome.TELEPORTED || outcome == CandidateOutcome.FAILED || outcome == CandidateOutcome.WAITING) {
                return;
            }
        }

        int attemptsThisTick = 0;
        int maxAttemptsThisTick = getSearchAttemptsForTick(world);
        while (attemptsThisTick < maxAttemptsThisTick && request.attempts < settings.maxAttempts) {
            if (isExpired(request)) {
                failSearchLimit(request, noSafeLocationMessageKey(request, "search-timeout-message"), "timeout");
                return;
            }

            // An attempt is counted even when createCandidate returns null for a point outside the
            // border.
            request.attempts++;
            attemptsThisTick++;

            RtpCandidate candidate = createCandidate(world, player.getLocation());
            if (candidate == null) {
                continue;
            }

            CandidateOutcome outcome = tryPreparedCandidate(request, player, world, candidate);
            if (outcome == CandidateOutcome.TELEPORTED || outcome == CandidateOutcome.FAILED || outcome == CandidateOutcome.WAITING) {
                return;
            }
        }

        // Reaching this line with attempts below the limit only means this tick's budget is spent,
        // and the next tick continues. The request fails only once the total attempts are
        // exhausted.
        if (request.attempts >= settings.maxAttempts) {
            failSearchLimit(request, noSafeLocationMessageKey(request, "safe-teleport-message"), "max attempts reached");
        }
    }

    /**
     * Draws the distance as the square root of a uniform value between minRadius squared and
     * radius squared, which spreads points evenly over the ring's area. For example, with radii
     * 100 and 1000 the bounds are 10,000 and 1,000,000, and a draw of 250,000 gives 500 blocks.
     * Equal radii use the radius directly, since nextDouble rejects equal bounds.
     */
    private RtpCandidate createCandidate(World world, Location playerLocation) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double minSquared = settings.minRadius * (double) settings.minRadius;
        double maxSquared = settings.radius * (double) settings.radius;
        double distance = settings.minRadius == settings.radius
                ? settings.radius
                : Math.sqrt(random.nextDouble(minSquared, maxSquared));

        double angle = random.nextDouble(0, Math.PI * 2.0);
        double centerX = getSearchCenterX(world, playerLocation);
        double centerZ = getSearchCenterZ(world, playerLocation);
        double x = centerX + (Math.cos(angle) * distance);
        double z = centerZ + (Math.sin(angle) * distance);

        // The border test uses the exact coordinates before they are floored to block coordinates.
        if (settings.respectWorldBorder && !isInsideWorldBorder(world, x, z)) {
            logRejectedCandidate(new Location(world, x, 0, z), "bounds", "candidate is outside world border");
            return null;
        }

        // Math.floor rather than an int cast keeps negative coordinates in the right block: -0.5
        // becomes -1, where a cast would give 0.
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        return new RtpCandidate(blockX, blockZ);
    }

    private double getSearchCenterX(World world, Location playerLocation) {
        // CUSTOM uses configured coordinates, PLAYER uses the player (or spawn when no location is
        // given), and ZERO uses the origin. Any other mode string, including an unknown one, uses
        // the world spawn.
        return switch (settings.searchCenterMode) {
            case "CUSTOM" -> settings.searchCenterX;
            case "PLAYER" -> playerLocation != null ? playerLocation.getX() : world.getSpawnLocation().getX();
            case "ZERO" -> 0.0;
            default -> world.getSpawnLocation().getX();
        };
    }

    private double getSearchCenterZ(World world, Location playerLocation) {
        return switch (settings.searchCenterMode) {
            case "CUSTOM" -> settings.searchCenterZ;
            case "PLAYER" -> playerLocation != null ? playerLocation.getZ() : world.getSpawnLocation().getZ();
            case "ZERO" -> 0.0;
            default -> world.getSpawnLocation().getZ();
        };
    }

    private int getSearchAttemptsForTick(World world) {
        // Without async chunk loading each candidate may generate chunks synchronously, so limit to one per tick.
        if (settings.loadedChunksOnly || settings.generatedChunksOnly || !settings.generateChunks || getAsyncChunkLoadMethod(world) != null) {
            return settings.attemptsPerTick;
        }

        return 1;
    }

    /**
     * Works in two phases. Only the candidate's own chunk is prepared before the landing spot is
     * found and given the base validation, and the wider ring of chunks that full validation needs
     * is prepared only after that passes. A WAITING result at either phase returns control, and
     * completeChunkLoad later resumes this candidate as the pending one, when its chunks are
     * already loaded.
     */
    private CandidateOutcome tryPreparedCandidate(RtpRequest request, Player player, World world, RtpCandidate preparedCandidate) {
        ChunkPreparationResult centerChunkResult = prepareCandidateChunks(request, world, preparedCandidate, 0);
        if (centerChunkResult == ChunkPreparationResult.LOADING) {
            return CandidateOutcome.WAITING;
        }

        if (centerChunkResult == ChunkPreparationResult.FAILED) {
            return CandidateOutcome.REJECTED;
        }

        Location candidate = resolvePreparedCandidate(request, world, preparedCandidate);
        if (candidate == null) {
            return CandidateOutcome.REJECTED;
        }

        String landingPhase = request.targetBiome != null ? "matching-biome-unsafe-landing" : "base-landing";
        ValidationResult baseValidation = validateBaseCandidate(candidate, request, landingPhase);
        if (!baseValidation.safe()) {
            return CandidateOutcome.REJECTED;
        }

        int expensiveRadius = getValidationChunkRadius(shouldUseFullSafety(request));
        if (expensiveRadius > 0) {
            ChunkPreparationResult fullChunkResult = prepareCandidateChunks(request, world, preparedCandidate, expensiveRadius);
            if (fullChunkResult == ChunkPreparationResult.LOADING) {
                return CandidateOutcome.WAITING;
            }

            if (fullChunkResult == ChunkPreparationResult.FAILED) {
                return CandidateOutcome.REJECTED;
            }
        }

        TeleportResult teleportResult = teleportPlayer(player, candidate, request.applyCooldown, shouldUseFullSafety(request), request.targetBiome);
        if (teleportResult == TeleportResult.VALIDATION_FAILED) {
            return CandidateOutcome.REJECTED;
        }

        // Runs for both a successful and a failed teleport, freeing the slot before the admin is
        // notified. A VALIDATION_FAILED result returned above leaves the search running.
        finishRequestLifecycle(request);
        if (teleportResult == TeleportResult.SUCCESS) {
            notifyFeedback(request, "admin-rtp-success-message", Map.of("{player}", player.getName()));
            return CandidateOutcome.TELEPORTED;
        }

        notifyFeedback(request, "admin-rtp-failed-message", Map.of("{player}", player.getName()));
        return CandidateOutcome.FAILED;
    }

    /**
     * The landing spot is the centre of the block one above the highest block, offset by 0.5 on X
     * and Z. The biome is tested at that surface height, and a failing height lookup rejects the
     * candidate.
     */
    private Location resolvePreparedCandidate(RtpRequest request, World world, RtpCandidate preparedCandidate) {
        if (!areRequiredChunksLoaded(world, preparedCandidate, 0)) {
            logRejectedCandidate(new Location(world, preparedCandidate.blockX(), 0, preparedCandidate.blockZ()), "chunk", "center candidate chunk is not loaded after preparation");
            return null;
        }

        int highestY;
        try {
            highestY = world.getHighestBlockYAt(preparedCandidate.blockX(), preparedCandidate.blockZ());
        } catch (RuntimeException exception) {
            logRejectedCandidate(new Location(world, preparedCandidate.blockX(), 0, preparedCandidate.blockZ()), "terrain", "height lookup failed: " + exception.getMessage());
            return null;
        }

        if (!matchesTargetBiome(request, world, preparedCandidate.blockX(), highestY, preparedCandidate.blockZ(), "biome")) {
            return null;
        }

        return new Location(world, preparedCandidate.blockX() + 0.5, highestY + 1, preparedCandidate.blockZ() + 0.5);
    }

    private boolean matchesTargetBiome(RtpRequest request, World world, int blockX, int y, int blockZ, String phase) {
        return matchesTargetBiome(request.targetBiome, world, blockX, y, blockZ, phase);
    }

    /**
     * A null target accepts any location. The comparison is by identity against the world's biome
     * at the clamped height.
     */
    private boolean matchesTargetBiome(Biome targetBiome, World world, int blockX, int y, int blockZ, String phase) {
        if (targetBiome == null) {
            return true;
        }

        if (world == null) {
            logRejectedCandidate(null, phase, "world is null during target biome check");
            return false;
        }

        int biomeY = clampBiomeY(world, y);
        Biome actualBiome = world.getBiome(blockX, biomeY, blockZ);
        if (actualBiome == targetBiome) {
            return true;
        }

        logRejectedCandidate(new Location(world, blockX + 0.5, biomeY + 1, blockZ + 0.5), phase, "wrong biome: expected " + targetBiome.name() + ", got " + actualBiome.name());
        return false;
    }

    /**
     * Clamps Y into the world's build range: with a minimum of -64 and a maximum of 320, a y of
     * 400 becomes 319 and -100 becomes -64.
     */
    private int clampBiomeY(World world, int y) {
        return Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, y));
    }

    /**
     * Runs the full validation with this request's safety mode and target biome, and logs the
     * reason for a rejection when debug logging is on.
     */
    private ValidationResult validateCandidate(Location candidate, RtpRequest request, String phase) {
        ValidationResult validation = safeLocationValidator.validate(candidate, shouldUseFullSafety(request), request.targetBiome);
        if (!validation.safe()) {
            logRejectedCandidate(candidate, phase, validation.reason());
        }

        return validation;
    }

    /**
     * Runs validateBase, the check made before the surrounding chunks are prepared, and logs
     * rejections in the same way.
     */
    private ValidationResult validateBaseCandidate(Location candidate, RtpRequest request, String phase) {
        ValidationResult validation = safeLocationValidator.validateBase(candidate, shouldUseFullSafety(request), request.targetBiome);
        if (!validation.safe()) {
            logRejectedCandidate(candidate, phase, validation.reason());
        }

        return validation;
    }

    /**
     * Full safety applies only when safe teleport was enabled at submission and the player does
     * not hold the safe teleport bypass.
     */
    private boolean shouldUseFullSafety(RtpRequest request) {
        return request.safeTeleport && !request.bypassSafeTeleport;
    }

    /**
     * Biome requests always report the biome-specific message, whatever caused the search to stop.
     */
    private String noSafeLocationMessageKey(RtpRequest request, String fallbackKey) {
        return request.targetBiome != null ? "biome-safe-teleport-message" : fallbackKey;
    }

    private void failSearchLimit(RtpRequest request, String messageKey, String reason) {
        logSearchStop(request, reason);
        failRequest(request, messageKey);
    }

    private void logSearchStop(RtpRequest request, String reason) {
        if (!settings.debugValidationRejections) {
            return;
        }

        getLogger().info("Stopping RTP search for " + request.playerId
                + " in " + request.worldName
                + (request.targetBiome != null ? " targeting biome " + request.targetBiome.name() : "")
                + " after " + request.attempts + "/" + settings.maxAttempts + " attempts: " + reason);
    }

    /**
     * Logs only when debug logging is on. A null location, or one without a world, is logged
     * without coordinates.
     */
    private void logRejectedCandidate(Location candidate, String phase, String reason) {
        if (!settings.debugValidationRejections) {
            return;
        }

        if (candidate == null || candidate.getWorld() == null) {
            getLogger().info("Rejected RTP " + phase + " candidate: " + reason);
            return;
        }

        getLogger().info("Rejected RTP " + phase + " candidate in " + candidate.getWorld().getName()
                + " at " + candidate.getBlockX() + "," + candidate.getBlockY() + "," + candidate.getBlockZ()
                + ": " + reason);
    }

    /**
     * Walks the square of chunks around the candidate. Each chunk passes the generated-only check,
     * is skipped when already loaded, fails in loaded-only mode, or is requested async with a fall
     * back to a synchronous load. With no futures the result depends on every chunk now being
     * loaded; otherwise the request waits.
     */
    private ChunkPreparationResult prepareCandidateChunks(RtpRequest request, World world, RtpCandidate candidate, int radius) {
        List<RtpChunk> chunks = getRequiredChunks(candidate, radius);
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (RtpChunk chunk : chunks) {
            if (settings.generatedChunksOnly && !isChunkGenerated(world, chunk, candidate)) {
                return ChunkPreparationResult.FAILED;
            }

            if (world.isChunkLoaded(chunk.x(), chunk.z())) {
                continue;
            }

            if (settings.loadedChunksOnly) {
                logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "chunk is not loaded and search.loaded-chunks-only is enabled");
                return ChunkPreparationResult.FAILED;
            }

            CompletableFuture<?> future = requestChunkLoadAsync(world, chunk);
            if (future != null) {
                futures.add(future);
                continue;
            }

            if (!loadChunkSynchronously(world, chunk, candidate)) {
                return ChunkPreparationResult.FAILED;
            }
        }

        if (futures.isEmpty()) {
            return areRequiredChunksLoaded(world, candidate, radius) ? ChunkPreparationResult.READY : ChunkPreparationResult.FAILED;
        }

        request.loadingChunks = true;
        // The captured load id lets completeChunkLoad discard a completion from a round that a
        // later round, a finished request or a full cancel has superseded, since all three
        // increment the counter.
        int loadId = ++request.chunkLoadId;
        if (settings.debugValidationRejections) {
            getLogger().info("Waiting for RTP chunk load/generation for " + request.playerId
                    + " in " + world.getName()
                    + " near " + candidate.blockX() + "," + candidate.blockZ()
                    + " (" + futures.size() + " async chunk task(s)).");
        }
        // Futures may complete on any thread, so the result is moved to the main thread with
        // runTask. The isEnabled check stops a late completion from scheduling a task for a plugin
        // that is no longer enabled.
        CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).whenComplete((ignored, throwable) -> {
            if (!isEnabled()) {
                return;
            }

            getServer().getScheduler().runTask(this, () -> completeChunkLoad(request, loadId, candidate, radius, throwable));
        });

        return ChunkPreparationResult.LOADING;
    }

    /**
     * An exception from the generated check counts as not generated and rejects the candidate.
     */
    private boolean isChunkGenerated(World world, RtpChunk chunk, RtpCandidate candidate) {
        try {
            if (world.isChunkGenerated(chunk.x(), chunk.z())) {
                return true;
            }
        } catch (RuntimeException exception) {
            logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "generated chunk check failed for " + chunk.x() + "," + chunk.z() + ": " + exception.getMessage());
            return false;
        }

        logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "chunk is not generated in generated-chunks-only mode: " + chunk.x() + "," + chunk.z());
        return false;
    }

    /**
     * Succeeds only if loadChunk returns true and the chunk is then reported loaded. Generation
     * follows settings.generateChunks, and a load longer than 250 ms logs a single warning.
     */
    private boolean loadChunkSynchronously(World world, RtpChunk chunk, RtpCandidate candidate) {
        long startedAt = System.currentTimeMillis();
        try {
            boolean loaded = world.loadChunk(chunk.x(), chunk.z(), settings.generateChunks) && world.isChunkLoaded(chunk.x(), chunk.z());
            long elapsed = System.currentTimeMillis() - startedAt;
            if (elapsed > 250L && !syncChunkLoadWarningLogged) {
                syncChunkLoadWarningLogged = true;
                getLogger().warning("Synchronous RTP chunk load took " + elapsed + "ms for " + world.getName()
                        + " " + chunk.x() + "," + chunk.z()
                        + ". Paper async chunk loading is recommended under lag. Further sync chunk warnings are suppressed.");
            }
            if (!loaded) {
                logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "sync chunk load returned false for " + chunk.x() + "," + chunk.z());
            }
            return loaded;
        } catch (RuntimeException exception) {
            getLogger().fine("Skipping RTP candidate because the chunk could not be loaded: " + exception.getMessage());
            return false;
        }
    }

    /**
     * The four-parameter variant receives true as its last argument. A non-future return value or
     * any reflective failure yields null, and prepareCandidateChunks then loads the chunk
     * synchronously.
     */
    private CompletableFuture<?> requestChunkLoadAsync(World world, RtpChunk chunk) {
        Method method = getAsyncChunkLoadMethod(world);
        if (method == null) {
            return null;
        }

        try {
            Object result = method.getParameterCount() == 4
                    ? method.invoke(world, chunk.x(), chunk.z(), settings.generateChunks, true)
                    : method.invoke(world, chunk.x(), chunk.z(), settings.generateChunks);
            return result instanceof CompletableFuture<?> future ? future : null;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            getLogger().fine("Paper async chunk load could not be started: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Looks up the method from the given world only once; afterwards the cached result, possibly
     * null, is returned.
     */
    private Method getAsyncChunkLoadMethod(World world) {
        if (!asyncChunkLoadMethodChecked) {
            asyncChunkLoadMethod = findAsyncChunkLoadMethod(world);
            asyncChunkLoadMethodChecked = true;
        }

        return asyncChunkLoadMethod;
    }

    private void completeChunkLoad(RtpRequest request, int loadId, RtpCandidate candidate, int radius, Throwable throwable) {
        // Ignores the completion if this request is no longer the player's active one, has stopped
        // running, or has started a newer load round.
        if (activeRequests.get(request.playerId) != request || !request.running || request.chunkLoadId != loadId) {
            return;
        }

        request.loadingChunks = false;
        if (isExpired(request)) {
            failSearchLimit(request, noSafeLocationMessageKey(request, "search-timeout-message"), "timeout while waiting for chunk generation");
            return;
        }

        World world = getServer().getWorld(request.worldName);
        // A failed load or chunks still missing afterwards drop the candidate, and a tick runs
        // immediately so the search continues with fresh candidates.
        if (throwable != null) {
            logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "async chunk load failed: " + describeThrowable(throwable));
            processSearchTick(request);
            return;
        }

        if (world == null) {
            failRequest(request, "world-not-found-message");
            return;
        }

        if (!areRequiredChunksLoaded(world, candidate, radius)) {
            logRejectedCandidate(new Location(world, candidate.blockX(), 0, candidate.blockZ()), "chunk", "async chunk load completed but required chunks are still not loaded");
            processSearchTick(request);
            return;
        }

        // A successful load resumes the same candidate straight away instead of waiting for the
        // next scheduled tick.
        request.pendingCandidate = candidate;
        processSearchTick(request);
    }

    private boolean areRequiredChunksLoaded(World world, RtpCandidate candidate, int radius) {
        for (RtpChunk chunk : getRequiredChunks(candidate, radius)) {
            if (!world.isChunkLoaded(chunk.x(), chunk.z())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Arithmetic shift by 4 is floor division by 16, so negative blocks map to the right chunk.
     * For block (-1, 20) with radius 1, X spans -2..0, giving chunks -1..0, and Z spans 19..21,
     * giving chunk 1, so two chunks in total. Radius 0 yields only the chunk that holds the block.
     */
    private List<RtpChunk> getRequiredChunks(RtpCandidate candidate, int radius) {
        int minChunkX = (candidate.blockX() - radius) >> 4;
        int maxChunkX = (candidate.blockX() + radius) >> 4;
        int minChunkZ = (candidate.blockZ() - radius) >> 4;
        int maxChunkZ = (candidate.blockZ() + radius) >> 4;
        List<RtpChunk> chunks = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunks.add(new RtpChunk(chunkX, chunkZ));
            }
        }

        return chunks;
    }

    /**
     * Avoiding water needs one ring of neighbour chunks, and full safety with the neighbourhood
     * check uses the larger of that and neighborhoodRadius. For example, water avoidance with a
     * radius of 3 gives 3 under full safety and 1 without it.
     */
    private int getValidationChunkRadius(boolean fullSafety) {
        int radius = settings.avoidWater ? 1 : 0;
        if (fullSafety && settings.neighborhoodCheckEnabled) {
            radius = Math.max(radius, settings.neighborhoodRadius);
        }

        return radius;
    }

    /**
     * Unwraps one CompletionException layer so the log shows the exception the chunk load actually
     * threw.
     */
    private String describeThrowable(Throwable throwable) {
        Throwable current = throwable instanceof CompletionException && throwable.getCause() != null
                ? throwable.getCause()
                : throwable;
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }

    /**
     * Re-checks player state and, at the block under the landing spot, the biome, then runs the
     * full validation. A failed check returns VALIDATION_FAILED so the search tries another point,
     * while a failed or cancelled teleport returns FAILED and ends the request.
     */
    private TeleportResult teleportPlayer(Player player, Location loc, boolean applyCooldown, boolean fullSafety, Biome targetBiome) {
        if (!isPlayerReady(player)) {
            sendToPlayer(player, formatMessage("invalid-state-message"));
            return TeleportResult.FAILED;
        }

        if (loc == null) {
            logRejectedCandidate(null, "landing", "final teleport location is null");
            return TeleportResult.VALIDATION_FAILED;
        }

        if (!matchesTargetBiome(targetBiome, loc.getWorld(), loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ(), "final-biome")) {
            return TeleportResult.VALIDATION_FAILED;
        }

        ValidationResult finalValidation = safeLocationValidator.validate(loc, fullSafety, targetBiome);
        if (!finalValidation.safe()) {
            logRejectedCandidate(loc, "landing", finalValidation.reason());
            return TeleportResult.VALIDATION_FAILED;
        }

        // The player's current yaw and pitch are copied so the view direction survives the
        // teleport.
        loc.setYaw(player.getLocation().getYaw());
        loc.setPitch(player.getLocation().getPitch());

        Location before = player.getLocation().clone();
        boolean teleported;
        try {
            // Marks the player for the duration of the teleport so onPlayerChangedWorld ignores
            // the world change it causes; finally clears the mark on every path.
            teleportingPlayerId = player.getUniqueId();
            teleported = player.teleport(loc);
        } catch (RuntimeException exception) {
            getLogger().warning("Teleport failed for " + player.getName() + ": " + exception.getMessage());
            sendToPlayer(player, formatMessage("teleport-failed-message"));
            return TeleportResult.FAILED;
        } finally {
            teleportingPlayerId = null;
        }

        if (!teleported) {
            sendToPlayer(player, formatMessage("teleport-failed-message"));
            return TeleportResult.FAILED;
        }

        String uuid = player.getUniqueId().toString();

        int rtpCount = playerData.getInt(uuid + ".rtp_count", 0) + 1;

        // Distance counts only within the same world; a cross-world teleport adds 0 blocks to the
        // total but still increments the count.
        double blocks = before.getWorld() != null && before.getWorld().equals(loc.getWorld())
                ? before.distance(loc)
                : 0.0;
        double rtpBlocks = playerData.getDouble(uuid + ".rtp_blocks", 0.0) + blocks;

        playerData.set(uuid + ".rtp_count", rtpCount);
        playerData.set(uuid + ".rtp_blocks", rtpBlocks);
        // The stats file is written on every successful teleport.
        savePlayerData();

        if (applyCooldown && !hasBypass(player, "qrtp.bypass.cooldown")) {
            // For example, a 30-second cooldown stores now plus 30,000 ms. Admin teleports pass
            // applyCooldown false and set no cooldown.
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (settings.cooldownSeconds * 1000L));
        }

        sendToPlayer(player, formatMessage("teleport-message", player, loc, rtpCount, rtpBlocks));
        playSoundByName(player, settings.teleportSoundName);
        showTitleToPlayer(
                player,
                formatVisualMessage("title", player, loc, rtpCount, rtpBlocks),
                formatVisualMessage("subtitle", player, loc, rtpCount, rtpBlocks)
        );
        return TeleportResult.SUCCESS;
    }

    /**
     * Fills free slots from the queue head. Entries no longer in activeRequests are dropped, and
     * expired ones are failed with a timeout. Failing one re-enters through
     * finishRequestLifecycle, and the guard turns that nested call into a no-op while this loop
     * continues.
     */
    private void processQueue() {
        if (processingQueue) {
            return;
        }

        processingQueue = true;
        try {
            while (runningSearches < settings.maxConcurrentSearches && !requestQueue.isEmpty()) {
                RtpRequest next = requestQueue.poll();
                if (!activeRequests.containsKey(next.playerId)) {
                    continue;
                }

                if (isExpired(next)) {
                    failSearchLimit(next, noSafeLocationMessageKey(next, "search-timeout-message"), "timeout in queue");
                    continue;
                }

                Player player = getServer().getPlayer(next.playerId);
                if (player != null && player.isOnline()) {
                    sendToPlayer(player, formatMessage("search-start-message"));
                }
                startSearch(next);
            }
        } finally {
            processingQueue = false;
        }
    }

    /**
     * The lifecycle is finished first, so the slot is freed and queued requests may start before
     * any message is sent. An offline player's admin notice shows the UUID in place of the name.
     */
    private void failRequest(RtpRequest request, String messageKey) {
        finishRequestLifecycle(request);

        Player player = getServer().getPlayer(request.playerId);
        if (player != null && player.isOnline()) {
            sendToPlayer(player, formatMessage(messageKey, createRequestPlaceholders(request)));
        }

        notifyFeedback(request, "admin-rtp-failed-message", Map.of("{player}", player != null ? player.getName() : request.playerId.toString()));
    }

    private Map<String, String> createRequestPlaceholders(RtpRequest request) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{world}", request.worldName);
        placeholders.put("{biome}", request.targetBiome != null ? request.targetBiome.name().toLowerCase(Locale.ROOT) : "");
        return placeholders;
    }

    /**
     * Only a running request gives back a slot, so finishing a queued one leaves the count intact.
     * Bumping chunkLoadId invalidates any pending async completion. Calling this twice for the
     * same request is harmless apart from the extra id bump and queue pass.
     */
    private void finishRequestLifecycle(RtpRequest request) {
        if (request.task != null) {
            request.task.cancel();
            request.task = null;
        }

        if (request.running && runningSearches > 0) {
            runningSearches--;
        }
        request.running = false;
        request.loadingChunks = false;
        request.pendingCandidate = null;
        request.chunkLoadId++;

        activeRequests.remove(request.playerId);
        requestQueue.remove(request);
        processQueue();
    }

    /**
     * Deadline comes from the request's deadlineMillis, compared against wall-clock time.
     */
    private boolean isExpired(RtpRequest request) {
        return System.currentTimeMillis() >= request.deadlineMillis;
    }

    /**
     * Treats a player as busy during a countdown, while queued, and while searching.
     */
    private boolean isActive(UUID uuid) {
        return countdowns.containsKey(uuid) || activeRequests.containsKey(uuid);
    }

    /**
     * Bypass holders and a non-positive cooldown setting are never on cooldown, and expired
     * entries are removed here. The remaining time rounds up: 1,500 ms gives (1500 + 999) / 1000 =
     * 2 seconds, and Math.max keeps the minimum at 1.
     */
    private boolean isOnCooldown(Player player) {
        if (hasBypass(player, "qrtp.bypass.cooldown") || settings.cooldownSeconds <= 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        Long cooldownUntil = cooldowns.get(player.getUniqueId());
        if (cooldownUntil == null) {
            return false;
        }

        if (cooldownUntil <= now) {
            cooldowns.remove(player.getUniqueId());
            return false;
        }

        long remainingSeconds = Math.max(1L, (cooldownUntil - now + 999L) / 1000L);
        sendToPlayer(player, formatMessage("cooldown-message", Map.of("{cooldown}", String.valueOf(remainingSeconds))));
        return true;
    }

    /**
     * Readiness requires the player online, valid, alive, not riding anything and not gliding; a
     * null player is never ready.
     */
    private boolean isPlayerReady(Player player) {
        return player != null
                && player.isOnline()
                && player.isValid()
                && !player.isDead()
                && !player.isInsideVehicle()
                && !player.isGliding();
    }

    /**
     * A missing location or a world change counts as moved. A threshold of zero or less cancels on
     * any change of block, otherwise the squared distances are compared, so a threshold of 2.5
     * allows up to 6.25 and a move of 3 blocks (9) cancels.
     */
    private boolean hasMoved(Location start, Location current) {
        if (current == null || current.getWorld() == null || start.getWorld() == null || !current.getWorld().equals(start.getWorld())) {
            return true;
        }

        if (settings.countdownMovementThreshold <= 0) {
            return current.getBlockX() != start.getBlockX()
                    || current.getBlockY() != start.getBlockY()
                    || current.getBlockZ() != start.getBlockZ();
        }

        return current.distanceSquared(start) > (settings.countdownMovementThreshold * settings.countdownMovementThreshold);
    }

    private void cancelCountdown(UUID uuid, boolean notify, String messageKey) {
        // Removing the session first makes repeated calls no-ops, which the move, damage and
        // per-second checks rely on. The same key supplies both the chat line and the title.
        CountdownSession session = countdowns.remove(uuid);
        if (session == null) {
            return;
        }

        session.cancel();
        if (notify && messageKey != null) {
            Player player = getServer().getPlayer(uuid);
            if (player != null && player.isOnline()) {
                sendToPlayer(player, formatMessage(messageKey));
                showTitleToPlayer(player, formatVisualMessage(messageKey), Component.empty());
            }
        }
    }

    /**
     * A player with no active request is ignored. Otherwise the request is finished and its slot
     * freed before the optional notice is sent.
     */
    private void cancelActiveRequest(UUID uuid, boolean notify, String messageKey) {
        RtpRequest request = activeRequests.get(uuid);
        if (request == null) {
            return;
        }

        finishRequestLifecycle(request);
        if (notify && messageKey != null) {
            Player player = getServer().getPlayer(uuid);
            if (player != null && player.isOnline()) {
                sendToPlayer(player, formatMessage(messageKey));
            }
        }
    }

    private void cancelAllRtpWork(boolean notifyPlayers, String messageKey) {
        // Iterates over copies because cancelCountdown removes entries from the map being walked.
        for (UUID uuid : new ArrayList<>(countdowns.keySet())) {
            cancelCountdown(uuid, notifyPlayers, messageKey);
        }

        // Each request is reset inline rather than through finishRequestLifecycle, which would
        // call processQueue and start queued requests while everything is being cleared. The id
        // bump and the cleared map make late async completions ignore themselves.
        for (RtpRequest request : new ArrayList<>(activeRequests.values())) {
            if (request.task != null) {
                request.task.cancel();
                request.task = null;
            }
            request.running = false;
            request.loadingChunks = false;
            request.pendingCandidate = null;
            request.chunkLoadId++;

            if (notifyPlayers && messageKey != null) {
                Player player = getServer().getPlayer(request.playerId);
                if (player != null && player.isOnline()) {
                    sendToPlayer(player, formatMessage(messageKey));
                }
            }
        }

        activeRequests.clear();
        requestQueue.clear();
        runningSearches = 0;
        processingQueue = false;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        CountdownSession session = countdowns.get(event.getPlayer().getUniqueId());
        if (session == null || !settings.countdownCancelOnMove || event.getTo() == null) {
            return;
        }

        if (hasMoved(session.startLocation, event.getTo())) {
            cancelCountdown(event.getPlayer().getUniqueId(), true, "countdown-cancel-message");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Any non-cancelled damage to a player cancels that player's countdown; a player without
        // one is unaffected.
        if (!(event.getEntity() instanceof Player player) || !settings.countdownCancelOnDamage) {
            return;
        }

        cancelCountdown(player.getUniqueId(), true, "countdown-cancel-message");
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Death and quit cancel both kinds of work silently.
        UUID uuid = event.getEntity().getUniqueId();
        cancelCountdown(uuid, false, null);
        cancelActiveRequest(uuid, false, null);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        cancelCountdown(uuid, false, null);
        cancelActiveRequest(uuid, false, null);
    }

    /**
     * A world change cancels both a countdown and a running search, since the search center may
     * depend on the player's location. The change that this plugin's own teleport fires is
     * skipped.
     */
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Outside a teleport the field is null, so equals returns false and the change is handled.
        if (uuid.equals(teleportingPlayerId)) {
            return;
        }
        cancelCountdown(uuid, true, "countdown-cancel-message");
        cancelActiveRequest(uuid, true, "countdown-cancel-message");
    }

    @EventHandler(ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        if (!(event.getEntered() instanceof Player player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        cancelCountdown(uuid, true, "countdown-cancel-message");
        // Mounting a vehicle cancels the countdown with the cancel notice and any search with the
        // invalid-state notice.
        cancelActiveRequest(uuid, true, "invalid-state-message");
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!getConfig().getBoolean("updates.notify-admins", true)) {
            return;
        }

        // The volatile field is read once, so the null check and the version shown use the same
        // value.
        UpdateStatus status = updateStatus;
        Player player = event.getPlayer();
        if (status == null || !player.hasPermission("qrtp.admin.update")) {
            return;
        }

        sendToPlayer(player, formatMessage("update-available-message", Map.of(
                "{current}", getDescription().getVersion(),
                "{latest}", status.latestVersion()
        )));
    }

    /**
     * Holds the newer version string that the async check found; null in the field means no
     * notice.
     */
    private record UpdateStatus(String latestVersion) {
    }

    /**
     * Any filter mode other than WHITELIST acts as a blacklist. Matching ignores case, a null
     * world list counts as empty, and the helper sends the refusal message itself.
     */
    private boolean isWorldAllowed(Player player, World world) {
        if (hasBypass(player, "qrtp.bypass")) {
            return true;
        }

        String worldName = world.getName();
        List<String> filterWorlds = settings.worldFilterWorlds == null ? List.of() : settings.worldFilterWorlds;
        if ("WHITELIST".equals(settings.worldFilterMode)) {
            if (containsIgnoreCase(filterWorlds, worldName)) {
                return true;
            }

            sendToPlayer(player, formatMessage("not-whitelisted-world-message"));
            return false;
        }

        if (containsIgnoreCase(filterWorlds, worldName)) {
            sendToPlayer(player, formatMessage("not-allowed-world-message"));
            return false;
        }

        return true;
    }

    private boolean containsIgnoreCase(List<String> values, String needle) {
        for (String value : values) {
            if (value.equalsIgnoreCase(needle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whitelist mode suggests only listed worlds that are currently loaded, spelled as the server
     * names them. Other modes suggest loaded worlds that are not on the list. Biome names are
     * lowercased without CUSTOM, and parseBiome uppercases input, so every suggestion parses back.
     */
    private void refreshTabSuggestions() {
        List<String> worlds = new ArrayList<>();
        List<String> filterWorlds = settings.worldFilterWorlds == null ? List.of() : settings.worldFilterWorlds;
        if ("WHITELIST".equals(settings.worldFilterMode)) {
            for (String worldName : filterWorlds) {
                World world = getServer().getWorld(worldName);
                if (world != null) {
                    worlds.add(world.getName());
                }
            }
        } else {
            for (World world : getServer().getWorlds()) {
                if (!containsIgnoreCase(filterWorlds, world.getName())) {
                    worlds.add(world.getName());
                }
            }
        }
        worlds.sort(String.CASE_INSENSITIVE_ORDER);
        this.worldTabSuggestions = List.copyOf(worlds);

        List<String> biomes = new ArrayList<>();
        for (Biome biome : Biome.values()) {
            if (biome == Biome.CUSTOM) {
                continue;
            }

            biomes.add(biome.name().toLowerCase(Locale.ROOT));
        }
        biomes.sort(String.CASE_INSENSITIVE_ORDER);
        this.biomeTabSuggestions = List.copyOf(biomes);
    }

    /**
     * Matching is a case-insensitive prefix test. Empty input returns the given list itself
     * instead of a copy.
     */
    private List<String> filterSuggestions(List<String> suggestions, String typedInput) {
        String typed = typedInput == null ? "" : typedInput.toLowerCase(Locale.ROOT);
        if (typed.isEmpty()) {
            return suggestions;
        }

        List<String> filtered = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (suggestion.toLowerCase(Locale.ROOT).startsWith(typed)) {
                filtered.add(suggestion);
            }
        }

        return filtered;
    }

    /**
     * CUSTOM is rejected like an unknown name, and both produce null for the caller's
     * invalid-biome message.
     */
    private Biome parseBiome(String biomeName) {
        try {
            Biome biome = Biome.valueOf(biomeName.toUpperCase(Locale.ROOT));
            return biome == Biome.CUSTOM ? null : biome;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Treats the border as a square whose size is the full side length: centre 0,0 with size 2000
     * accepts X and Z from -1000 to 1000 inclusive.
     */
    private boolean isInsideWorldBorder(World world, double x, double z) {
        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();
        double radius = border.getSize() / 2.0;

        return x >= center.getX() - radius
                && x <= center.getX() + radius
                && z >= center.getZ() - radius
                && z <= center.getZ() + radius;
    }

    /**
     * Creates the file and its folder when missing and only logs failures. All later stats reads
     * and writes use this in-memory copy until savePlayerData writes it back.
     */
    private void loadPlayerData() {
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        if (!playerDataFile.exists()) {
            try {
                File parent = playerDataFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    getLogger().warning("Could not create parent directories for playerdata.yml");
                }
                if (!playerDataFile.createNewFile()) {
                    getLogger().warning("playerdata.yml already exists or could not be created");
                }
            } catch (Exception exception) {
                getLogger().warning("Could not create playerdata.yml: " + exception.getMessage());
            }
        }

        playerData = YamlConfiguration.loadConfiguration(playerDataFile);
    }

    private void loadMessages() {
        messages = loadMessagesConfiguration();
    }

    /**
     * The bundled default is copied only when the file is absent, so an edited file is never
     * overwritten.
     */
    private FileConfiguration loadMessagesConfiguration() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }

        return YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Guards against being called before loadPlayerData has run.
     */
    private void savePlayerData() {
        if (playerData == null || playerDataFile == null) {
            return;
        }

        try {
            playerData.save(playerDataFile);
        } catch (Exception exception) {
            getLogger().warning("Could not save playerdata.yml: " + exception.getMessage());
        }
    }

    /**
     * A value in messages.yml always wins, and the built-in texts cover only the listed keys. Any
     * other missing key yields an empty string, which deserializeMessage turns into an empty
     * component.
     */
    private String getMessageRaw(String key) {
        String value = messages.getString(key);
        if (value != null) {
            return value;
        }

        return switch (key) {
            case "already-processing-message" -> "§cYou already have an RTP request running.";
            case "queue-full-message" -> "§cRTP is busy right now. Please try again in a moment.";
            case "request-queued-message" -> "§7RTP is busy. Your request was queued.";
            case "search-start-message" -> "§7Searching for a safe location...";
            case "search-timeout-message" -> "§cNo safe location was found in time. Please try again.";
            case "biome-safe-teleport-message" -> "§cNo safe land location found in biome {biome}. Please try again.";
            case "teleport-failed-message" -> "§cTeleport failed because another plugin or server state cancelled it.";
            case "invalid-state-message" -> "§cYou cannot RTP in your current state.";
            case "world-not-found-message" -> "§cWorld not found: {world}";
            case "qrtp-usage-message" -> "§eUsage: /qrtp reload";
            case "reload-success-message" -> "§aConfiguration and messages reloaded.";
            case "reload-failed-message" -> "§cReload failed. Check the console for details.";
            case "reload-cancelled-message" -> "§cYour RTP was cancelled because qRTP reloaded.";
            case "rtp-world-usage-message" -> "§cUsage: /rtp world <world>";
            case "rtp-biome-usage-message" -> "§cUsage: /rtp biome <biome>";
            case "invalid-biome-message" -> "§cInvalid biome: {biome}";
            case "rtpas-usage-message" -> "§eUsage: /rtpas <player> <world|biome> <value>";
            case "rtpas-invalid-mode-message" -> "§cMode must be 'world' or 'biome'.";
            case "player-not-online-message" -> "§cPlayer not online: {player}";
            case "admin-queue-full-message" -> "§cRTP queue is full for {player}.";
            case "admin-rtp-success-message" -> "§aTeleported {player} to a safe random location.";
            case "admin-rtp-failed-message" -> "§cRTP failed for {player}.";
            case "update-available-message" -> "§eA newer qRTP version is available: §f{current} §7-> §a{latest}";
            default -> "";
        };
    }

    private String getPrefix() {
        return messages.getString("prefix", "");
    }

    /**
     * Public lookup returning the raw configured string without placeholders, prefix or
     * formatting, and a fixed fallback text when the key is absent.
     */
    public String getMessage(String key) {
        String value = messages.getString(key);
        return value != null ? value : "§cNachricht nicht gefunden!";
    }

    private Component formatMessage(String key) {
        return formatMessage(key, Map.of());
    }

    private Component formatMessage(String key, Map<String, String> placeholders) {
        return formatRawMessage(getMessageRaw(key), placeholders, key);
    }

    /**
     * Chat variants include the prefix and wrapper; the visual variants below are for titles and
     * use neither.
     */
    private Component formatMessage(String key, Player player, Location loc, int rtpCount, double rtpBlocks) {
        return formatRawMessage(getMessageRaw(key), createTeleportPlaceholders(player, loc, rtpCount, rtpBlocks), key, true, true);
    }

    private Component formatVisualMessage(String key) {
        return formatVisualMessage(key, Map.of());
    }

    private Component formatVisualMessage(String key, Map<String, String> placeholders) {
        return formatRawMessage(getMessageRaw(key), placeholders, key, false, false);
    }

    private Component formatVisualMessage(String key, Player player, Location loc, int rtpCount, double rtpBlocks) {
        return formatRawMessage(getMessageRaw(key), createTeleportPlaceholders(player, loc, rtpCount, rtpBlocks), key, false, false);
    }

    private Component formatRawMessage(String raw) {
        return formatRawMessage(raw, Map.of());
    }

    private Component formatRawMessage(String raw, Map<String, String> placeholders) {
        return formatRawMessage(raw, placeholders, null);
    }

    private Component formatRawMessage(String raw, Map<String, String> placeholders, String sourceKey) {
        return formatRawMessage(raw, placeholders, sourceKey, true, true);
    }

    private Component formatRawMessage(String raw, Map<String, String> placeholders, String sourceKey, boolean includePrefix, boolean applyWrapper) {
        return deserializeMessage(renderMessageText(raw, placeholders, sourceKey, includePrefix, applyWrapper));
    }

    /**
     * Three outcomes: when a wrapper is configured and the message has no wrapper placeholders,
     * the message is inserted into the wrapper. When the message itself contains wrapper
     * placeholders, it acts as the template and its body comes from getFallbackMessagePlaceholder.
     * Otherwise the prefix is simply prepended when requested. Placeholders are resolved in the
     * prefix and message before any of this.
     */
    private String renderMessageText(String raw, Map<String, String> placeholders, String sourceKey, boolean includePrefix, boolean applyWrapper) {
        String prefix = applyPlaceholders(getPrefix(), placeholders);
        String message = applyPlaceholders(raw, placeholders);
        String wrapper = getMessageWrapper();
        if (applyWrapper && !wrapper.isEmpty() && !containsWrapperPlaceholder(message)) {
            return applyWrapperPlaceholders(wrapper, prefix, message, placeholders);
        }

        if (applyWrapper && containsWrapperPlaceholder(message)) {
            String fallbackMessage = getFallbackMessagePlaceholder(placeholders, sourceKey);
            return applyWrapperPlaceholders(message, prefix, fallbackMessage, placeholders);
        }

        return includePrefix ? prefix + message : message;
    }

    /**
     * Uses the first non-blank value of the three keys, in list order.
     */
    private String getMessageWrapper() {
        for (String key : List.of("message-format", "message-wrapper", "format")) {
            String wrapper = messages.getString(key);
            if (wrapper != null && !wrapper.isBlank()) {
                return wrapper;
            }
        }

        return "";
    }

    private boolean containsWrapperPlaceholder(String text) {
        return text != null && (
                text.contains("[PREFIX]")
                        || text.contains("[MESSAGE]")
                        || text.contains("{prefix}")
                        || text.contains("{message}")
                        || text.contains("%prefix%")
                        || text.contains("%message%")
        );
    }

    /**
     * Placeholders are applied again after substitution so any placeholders written in the wrapper
     * itself are also resolved.
     */
    private String applyWrapperPlaceholders(String template, String prefix, String message, Map<String, String> placeholders) {
        String resolved = template
                .replace("[PREFIX]", prefix)
                .replace("[prefix]", prefix)
                .replace("{prefix}", prefix)
                .replace("%prefix%", prefix)
                .replace("[MESSAGE]", message)
                .replace("[message]", message)
                .replace("{message}", message)
                .replace("%message%", message);
        return applyPlaceholders(resolved, placeholders);
    }

    /**
     * The body is looked up in order: a message entry in the placeholder map, then keys derived
     * from the source key, then the global message key, otherwise empty.
     */
    private String getFallbackMessagePlaceholder(Map<String, String> placeholders, String sourceKey) {
        for (String key : List.of("[MESSAGE]", "[message]", "{message}", "%message%")) {
            String value = placeholders.get(key);
            if (value != null) {
                return value;
            }
        }

        if (sourceKey != null) {
            for (String key : List.of(sourceKey + "-text", sourceKey + "-body", sourceKey + ".text", sourceKey + ".message")) {
                String value = messages.getString(key);
                if (value != null) {
                    return applyPlaceholders(value, placeholders);
                }
            }
        }

        String value = messages.getString("message");
        if (value != null) {
            return applyPlaceholders(value, placeholders);
        }

        return "";
    }

    private Component deserializeMessage(String raw) {
        if (raw == null || raw.isEmpty()) {
            return Component.empty();
        }

        // Any § or & selects the legacy parser, and every & is turned into § first, so text with
        // either character is never read as MiniMessage.
        if (raw.contains("§") || raw.contains("&")) {
            String legacy = raw.replace('&', '§');
            return LegacyComponentSerializer.legacySection().deserialize(legacy);
        }

        return miniMessage.deserialize(raw);
    }

    /**
     * Coordinates are block coordinates, and the block total is truncated, so 1234.9 shows as
     * 1234.
     */
    private Map<String, String> createTeleportPlaceholders(Player player, Location loc, int rtpCount, double rtpBlocks) {
        String playerName = player != null ? player.getName() : "unknown";
        String worldName = loc != null && loc.getWorld() != null ? loc.getWorld().getName() : "unknown";
        return Map.of(
                "{player}", playerName,
                "{world}", worldName,
                "{x}", loc != null ? String.valueOf(loc.getBlockX()) : "0",
                "{y}", loc != null ? String.valueOf(loc.getBlockY()) : "0",
                "{z}", loc != null ? String.valueOf(loc.getBlockZ()) : "0",
                "{rtp_count}", String.valueOf(rtpCount),
                "{rtp_blocks}", String.valueOf((int) rtpBlocks)
        );
    }

    /**
     * Each key is replaced literally in the map's iteration order; null text becomes an empty
     * string.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null) {
            return "";
        }

        String resolved = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }

        return resolved;
    }

    /**
     * Components are serialized back to § strings because this sends through the String overload
     * of sendMessage.
     */
    private void sendToPlayer(@NotNull Player player, @NotNull Component comp) {
        player.sendMessage(
                LegacyComponentSerializer.legacySection().serialize(comp)
        );
    }

    private void sendToSender(@NotNull CommandSender sender, @NotNull Component comp) {
        sender.sendMessage(
                LegacyComponentSerializer.legacySection().serialize(comp)
        );
    }

    private void showTitleToPlayer(@NotNull Player player, @NotNull Component title, @NotNull Component subtitle) {
        String titleText = LegacyComponentSerializer.legacySection().serialize(title);
        String subtitleText = LegacyComponentSerializer.legacySection().serialize(subtitle);

        // Title timings are in ticks: 10 to fade in, 70 to stay and 20 to fade out, which is 0.5,
        // 3.5 and 1 second.
        player.sendTitle(
                titleText,
                subtitleText,
                10,
                70,
                20
        );
    }

    /**
     * The name must match a Sound constant exactly, with no case change. An unknown name messages
     * the player, and other failures are only logged.
     */
    private void playSoundByName(@NotNull Player player, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }

        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException exception) {
            sendToPlayer(player, formatMessage("sound-invalid-message"));
        } catch (Exception exception) {
            getLogger().warning("Failed to play sound '" + soundName + "': " + exception.getMessage());
        }
    }

    private void notifyFeedback(RtpRequest request, String messageKey, Map<String, String> placeholders) {
        // Only admin-initiated requests carry a feedback sender; player requests stop here.
        if (request.feedbackSender == null) {
            return;
        }

        sendToSender(request.feedbackSender, formatMessage(messageKey, placeholders));
    }

    /**
     * The general qrtp.bypass permission grants every specific bypass.
     */
    private boolean hasBypass(Player player, String permission) {
        return player.hasPermission("qrtp.bypass") || player.hasPermission(permission);
    }

}
