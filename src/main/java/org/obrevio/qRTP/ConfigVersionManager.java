/*
 * Brings the plugin's config.yml and messages.yml up to the current schema without losing user
 * values. updateAll is the only entry point. It makes sure both files exist and reads their schema
 * versions. It then decides whether each file needs a rewrite because its version is older, a
 * bundled default is missing or a legacy key is present. Each file it will change is backed up
 * before anything else happens, then the registered migration steps run in version order, missing
 * defaults are merged in, the version is stamped and the file is saved. Config steps can move
 * legacy message keys into messages.yml, so both YAML trees travel together in a MigrationContext
 * and messages.yml is backed up and saved whenever that move can happen.
 */
package org.obrevio.qRTP;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

final class ConfigVersionManager {
    /**
     * Target schema written into each file once it is fully migrated; compareVersions compares it
     * by number, so a file reading "1.1.0" already counts as current.
     */
    static final String CURRENT_CONFIG_SCHEMA_VERSION = "1.1";
    static final String CURRENT_MESSAGES_SCHEMA_VERSION = "1.1";

    private static final String VERSION_KEY = "version";
    /**
     * Older files carry this key instead of VERSION_KEY; readSchemaVersion treats its presence as
     * schema 1.0 whatever its value, and every rewrite removes it.
     */
    private static final String LEGACY_VERSION_KEY = "config-version";
    /**
     * Second-resolution stamp for backup file names; createBackup appends -1, -2 and so on when
     * two backups of the same file fall in the same second.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Chain of steps looked up by exact fromVersion string; each toVersion must match the next
     * step's fromVersion up to the current schema, or migrateConfig stops and logs a warning.
     */
    private static final List<ConfigMigrationStep> CONFIG_MIGRATIONS = List.of(
            new ConfigMigrationStep("1.0", "1.1", ConfigVersionManager::migrateConfig10To11)
    );
    private static final List<MessagesMigrationStep> MESSAGES_MIGRATIONS = List.of(
            new MessagesMigrationStep("1.0", "1.1", ConfigVersionManager::migrateMessages10To11)
    );

    /**
     * Top-level config.yml keys that belong in messages.yml; migrateMessageKeys moves each one
     * under the same key name and deletes it from config.yml.
     */
    private static final List<String> CONFIG_MESSAGE_KEYS = List.of(
            "prefix",
            "message-format",
            "message-wrapper",
            "format",
            "cooldown-message",
            "countdown-message",
            "countdown-cancel-message",
            "safe-teleport-message",
            "biome-safe-teleport-message",
            "teleport-message",
            "no-permission-message",
            "not-allowed-world-message",
            "not-whitelisted-world-message",
            "already-processing-message",
            "queue-full-message",
            "request-queued-message",
            "search-start-message",
            "search-timeout-message",
            "teleport-failed-message",
            "invalid-state-message",
            "world-not-found-message",
            "qrtp-usage-message",
            "reload-success-message",
            "reload-failed-message",
            "reload-cancelled-message",
            "sound-invalid-message",
            "player-only-message",
            "title",
            "subtitle",
            "actionbar",
            "rtp-world-usage-message",
            "rtp-biome-usage-message",
            "invalid-biome-message",
            "rtpas-usage-message",
            "rtpas-invalid-mode-message",
            "player-not-online-message",
            "admin-queue-full-message",
            "admin-rtp-success-message",
            "admin-rtp-failed-message",
            "update-available-message"
    );

    private ConfigVersionManager() {
    }

    /**
     * Runs the whole check, back up, migrate and save sequence; it logs problems instead of
     * throwing, so a failed migration leaves the files as they were or the backups in place.
     */
    static void updateAll(JavaPlugin plugin) {
        File configFile = ensureResource(plugin, "config.yml");
        File messagesFile = ensureResource(plugin, "messages.yml");
        if (configFile == null || messagesFile == null) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        // Bundled defaults from the plugin jar; if one cannot be read, an empty configuration
        // comes back, so no default is reported missing and nothing is merged for that file.
        YamlConfiguration defaultConfig = loadDefaults(plugin, "config.yml");
        YamlConfiguration defaultMessages = loadDefaults(plugin, "messages.yml");

        String configVersion = readSchemaVersion(plugin, config, "config.yml");
        String messagesVersion = readSchemaVersion(plugin, messages, "messages.yml");
        // A file written for a newer schema is never rewritten; both NeedsRewrite flags below
        // start from false in that case.
        boolean configIsNewer = compareVersions(configVersion, CURRENT_CONFIG_SCHEMA_VERSION) > 0;
        boolean messagesIsNewer = compareVersions(messagesVersion, CURRENT_MESSAGES_SCHEMA_VERSION) > 0;
        if (configIsNewer) {
            plugin.getLogger().warning("config.yml schema version " + configVersion
                    + " is newer than this qRTP build expects (" + CURRENT_CONFIG_SCHEMA_VERSION
                    + "). It will not be migrated automatically.");
        }
        if (messagesIsNewer) {
            plugin.getLogger().warning("messages.yml schema version " + messagesVersion
                    + " is newer than this qRTP build expects (" + CURRENT_MESSAGES_SCHEMA_VERSION
                    + "). It will not be migrated automatically.");
        }

        MigrationContext context = new MigrationContext(plugin, config, messages, defaultMessages);
        // A file is rewritten if its version is older, or if any leaf default is absent, or if it
        // carries legacy keys; for example, a 1.1 config lacking one bundled default key is still
        // backed up and rewritten.
        boolean configNeedsRewrite = !configIsNewer && (compareVersions(configVersion, CURRENT_CONFIG_SCHEMA_VERSION) < 0
                || hasMissingDefaults(config, defaultConfig)
                || hasDeprecatedConfigKeys(config));
        boolean messagesNeedsRewrite = !messagesIsNewer && (compareVersions(messagesVersion, CURRENT_MESSAGES_SCHEMA_VERSION) < 0
                || hasMissingDefaults(messages, defaultMessages)
                || hasDeprecatedMessagesKeys(messages));

        boolean configHasMessageKeys = hasConfigMessageKeys(config);
        // Moving message keys out of config.yml would mean writing into a messages.yml this build
        // must not touch, and without that write the values would be lost, so config migration is
        // dropped entirely.
        if (configNeedsRewrite && configHasMessageKeys && messagesIsNewer) {
            plugin.getLogger().warning("config.yml contains legacy message keys, but messages.yml is newer than this qRTP build supports. Skipping config migration to avoid losing message values.");
            configNeedsRewrite = false;
        }

        if (!configNeedsRewrite && !messagesNeedsRewrite) {
            return;
        }

        File configBackup = null;
        File messagesBackup = null;
        // Backups are made before either YAML tree is changed; a failed backup cancels only that
        // file's rewrite.
        if (configNeedsRewrite) {
            configBackup = createBackup(plugin, configFile);
            if (configBackup == null) {
                plugin.getLogger().warning("Could not create a backup for config.yml. Config migration skipped.");
                configNeedsRewrite = false;
            }
        }
        if (messagesNeedsRewrite) {
            messagesBackup = createBackup(plugin, messagesFile);
            if (messagesBackup == null) {
                plugin.getLogger().warning("Could not create a backup for messages.yml. Message migration skipped.");
                messagesNeedsRewrite = false;
            }
        }

        if (!configNeedsRewrite && !messagesNeedsRewrite) {
            return;
        }

        // Even when messages.yml has nothing of its own to update, config migration may write
        // moved values into it, so it needs its own backup and a save; if that backup fails,
        // config migration is skipped so the legacy message values are not deleted.
        boolean messagesMayBeChangedByConfigMigration = configNeedsRewrite && configHasMessageKeys && !messagesIsNewer;
        if (messagesMayBeChangedByConfigMigration && !messagesNeedsRewrite) {
            messagesBackup = createBackup(plugin, messagesFile);
            if (messagesBackup == null) {
                plugin.getLogger().warning("Could not create a backup for messages.yml. Config migration skipped to avoid losing legacy message values.");
                configNeedsRewrite = false;
                messagesMayBeChangedByConfigMigration = false;
            } else {
                messagesNeedsRewrite = true;
            }
        }

        if (!configNeedsRewrite && !messagesNeedsRewrite) {
            return;
        }

        // Start from the versions read so the log lines below report them when a file is not
        // migrated.
        String savedConfigVersion = configVersion;
        String savedMessagesVersion = messagesVersion;

        try {
            // Config runs first because its steps may write into the messages tree, which is then
            // migrated and merged with defaults on top.
            if (configNeedsRewrite) {
                savedConfigVersion = migrateConfig(plugin, context, configVersion, messagesMayBeChangedByConfigMigration);
                if (compareVersions(savedConfigVersion, CURRENT_CONFIG_SCHEMA_VERSION) < 0) {
                    plugin.getLogger().warning("config.yml could not be migrated all the way to schema version "
                            + CURRENT_CONFIG_SCHEMA_VERSION + ". Leaving version as " + savedConfigVersion + ".");
                }
                // Defaults are merged only after the steps, so renamed legacy values take their
                // new paths before a default could fill them.
                mergeMissingDefaults(plugin, config, defaultConfig);
                // Stamps the version actually reached, which stays below the current schema when a
                // step was missing; the legacy key is dropped so the file is not flagged again
                // next run.
                config.set(VERSION_KEY, savedConfigVersion);
                config.set(LEGACY_VERSION_KEY, null);
            }

            if (messagesNeedsRewrite) {
                savedMessagesVersion = migrateMessages(plugin, messages, messagesVersion);
                if (compareVersions(savedMessagesVersion, CURRENT_MESSAGES_SCHEMA_VERSION) < 0) {
                    plugin.getLogger().warning("messages.yml could not be migrated all the way to schema version "
                            + CURRENT_MESSAGES_SCHEMA_VERSION + ". Leaving version as " + savedMessagesVersion + ".");
                }
                mergeMissingDefaults(plugin, messages, defaultMessages);
                messages.set(VERSION_KEY, savedMessagesVersion);
                messages.set(LEGACY_VERSION_KEY, null);
            }

            // Nothing is written to disk until both in-memory migrations have finished, so an
            // exception in a step leaves both files untouched; only a failed second save can leave
            // config.yml already rewritten.
            if (configNeedsRewrite) {
                config.save(configFile);
                plugin.getLogger().info("Migrated config.yml to schema version " + savedConfigVersion
                        + ". Backup: " + configBackup.getName());
                plugin.getLogger().warning("config.yml was rewritten by Bukkit's YAML writer; custom comments/formatting may be normalized. Your backup was kept.");
            }
            if (messagesNeedsRewrite) {
                messages.save(messagesFile);
                plugin.getLogger().info("Migrated messages.yml to schema version " + savedMessagesVersion
                        + ". Backup: " + messagesBackup.getName());
                plugin.getLogger().warning("messages.yml was rewritten by Bukkit's YAML writer; custom comments/formatting may be normalized. Your backup was kept.");
            }
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().warning("Config/message migration failed: " + exception.getMessage());
            if (configBackup != null) {
                plugin.getLogger().warning("config.yml backup remains at " + configBackup.getAbsolutePath());
            }
            if (messagesBackup != null) {
                plugin.getLogger().warning("messages.yml backup remains at " + messagesBackup.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the bundled resource into the data folder only when the file is absent (saveResource
     * with replace=false) and returns the path either way.
     */
    private static File ensureResource(JavaPlugin plugin, String resourceName) {
        File file = new File(plugin.getDataFolder(), resourceName);
        if (!file.exists()) {
            plugin.saveResource(resourceName, false);
            plugin.getLogger().info(resourceName + " was missing and has been created with schema version "
                    + (resourceName.equals("config.yml") ? CURRENT_CONFIG_SCHEMA_VERSION : CURRENT_MESSAGES_SCHEMA_VERSION) + ".");
        }
        return file;
    }

    /**
     * Walks the step chain until the current schema is reached and returns the version reached.
     * Lookup is by exact string, so "1.0" finds its step while "1.0.0" or "v1.0" finds none and is
     * returned unchanged, even though compareVersions treats them as equal to "1.0".
     */
    private static String migrateConfig(JavaPlugin plugin, MigrationContext context, String startingVersion,
                                        boolean allowMessageMigration) {
        String version = startingVersion;
        while (compareVersions(version, CURRENT_CONFIG_SCHEMA_VERSION) < 0) {
            ConfigMigrationStep step = findConfigMigrationStep(version);
            if (step == null) {
                plugin.getLogger().warning("No config migration path registered from schema version "
                        + version + " to " + CURRENT_CONFIG_SCHEMA_VERSION + ". Keeping existing values and applying missing defaults only.");
                return version;
            }
            plugin.getLogger().warning("Migrating config.yml schema " + step.fromVersion() + " -> " + step.toVersion() + ".");
            step.action().apply(plugin, context, allowMessageMigration);
            version = step.toVersion();
        }
        // Also runs when the loop did nothing, so a file already at 1.1 that still carries legacy
        // keys gets them moved; after a 1.0 step this second pass finds nothing left to do.
        if (compareVersions(version, CURRENT_CONFIG_SCHEMA_VERSION) == 0) {
            cleanupConfig11(plugin, context, allowMessageMigration);
        }
        return version;
    }

    /**
     * Same chain walk as migrateConfig but for messages.yml, with no extra pass afterwards.
     */
    private static String migrateMessages(JavaPlugin plugin, YamlConfiguration messages, String startingVersion) {
        String version = startingVersion;
        while (compareVersions(version, CURRENT_MESSAGES_SCHEMA_VERSION) < 0) {
            MessagesMigrationStep step = findMessagesMigrationStep(version);
            if (step == null) {
                plugin.getLogger().warning("No messages migration path registered from schema version "
                        + version + " to " + CURRENT_MESSAGES_SCHEMA_VERSION + ". Keeping existing values and applying missing defaults only.");
                return version;
            }
            plugin.getLogger().warning("Migrating messages.yml schema " + step.fromVersion() + " -> " + step.toVersion() + ".");
            step.action().apply(plugin, messages);
            version = step.toVersion();
        }
        return version;
    }

    /**
     * Moves legacy message keys, the world lists and the sound keys, then renames the two old
     * top-level settings to their nested paths.
     */
    private static void migrateConfig10To11(JavaPlugin plugin, MigrationContext context, boolean allowMessageMigration) {
        migrateMessageKeys(plugin, context, allowMessageMigration);
        migrateWorldFilter(plugin, context.config);
        migrateSoundSettings(plugin, context.config);
        // Moved before the bundled defaults are merged, which would otherwise hide them.
        renameLegacyKey(plugin, context.config, "radius", "search.max-radius");
        renameLegacyKey(plugin, context.config, "safe-teleport", "safety.enabled");
    }

    /**
     * Only drops the legacy version key; new 1.1 message keys arrive through mergeMissingDefaults
     * afterwards.
     */
    private static void migrateMessages10To11(JavaPlugin plugin, YamlConfiguration messages) {
        messages.set(LEGACY_VERSION_KEY, null);
    }

    private static ConfigMigrationStep findConfigMigrationStep(String fromVersion) {
        for (ConfigMigrationStep step : CONFIG_MIGRATIONS) {
            if (step.fromVersion().equals(fromVersion)) {
                return step;
            }
        }
        return null;
    }

    private static MessagesMigrationStep findMessagesMigrationStep(String fromVersion) {
        for (MessagesMigrationStep step : MESSAGES_MIGRATIONS) {
            if (step.fromVersion().equals(fromVersion)) {
                return step;
            }
        }
        return null;
    }

    /**
     * Reapplies the message, world-filter and sound moves for files already at 1.1; each helper
     * does nothing when its legacy keys are absent. The radius and safe-teleport renames are not
     * repeated here.
     */
    private static void cleanupConfig11(JavaPlugin plugin, MigrationContext context, boolean allowMessageMigration) {
        migrateMessageKeys(plugin, context, allowMessageMigration);
        migrateWorldFilter(plugin, context.config);
        migrateSoundSettings(plugin, context.config);
        context.config.set(LEGACY_VERSION_KEY, null);
    }

    /**
     * Each listed key found in config.yml is deleted in both branches; when messages.yml may not
     * be written, the value is dropped with a warning instead of being moved.
     */
    private static void migrateMessageKeys(JavaPlugin plugin, MigrationContext context, boolean allowMessageMigration) {
        for (String key : CONFIG_MESSAGE_KEYS) {
            if (!context.config.contains(key, true)) {
                continue;
            }

            if (allowMessageMigration) {
                moveConfigValueToMessages(plugin, context, key, key);
            } else {
                plugin.getLogger().warning("Removed legacy message key '" + key + "' from config.yml. messages.yml was not writable for this migration, so verify the value in messages.yml.");
            }
            context.config.set(key, null);
        }
    }

    private static void moveConfigValueToMessages(JavaPlugin plugin, MigrationContext context, String oldConfigKey, String messageKey) {
        Object legacyValue = context.config.get(oldConfigKey);
        Object defaultValue = context.defaultMessages.get(messageKey);
        Object currentMessageValue = context.messages.get(messageKey);

        // A messages.yml value the user changed from the bundled default wins; if the key is
        // absent or still equals the default, the legacy config value replaces it.
        if (context.messages.contains(messageKey, true) && !Objects.equals(currentMessageValue, defaultValue)) {
            plugin.getLogger().warning("Removed legacy config.yml key '" + oldConfigKey + "'. messages.yml already defines '" + messageKey + "', so the messages.yml value was kept.");
            return;
        }

        context.messages.set(messageKey, legacyValue);
        plugin.getLogger().warning("Moved legacy config.yml key '" + oldConfigKey + "' to messages.yml key '" + messageKey + "'.");
    }

    /**
     * Turns the two legacy lists into world-filter.mode and world-filter.worlds; a non-empty
     * whitelist takes priority. For example, whitelist [world, Nether] with blacklist [nether]
     * gives WHITELIST [world]. With no whitelist entries, the blacklist (possibly empty) becomes
     * BLACKLIST mode. An existing world-filter section is kept and the legacy lists are discarded
     * unmerged.
     */
    private static void migrateWorldFilter(JavaPlugin plugin, YamlConfiguration config) {
        boolean hasLegacyWhitelist = config.contains("world-whitelist", true);
        boolean hasLegacyBlacklist = config.contains("world-blacklist", true);
        if (!hasLegacyWhitelist && !hasLegacyBlacklist) {
            return;
        }

        List<String> whitelist = hasLegacyWhitelist ? config.getStringList("world-whitelist") : List.of();
        List<String> blacklist = hasLegacyBlacklist ? config.getStringList("world-blacklist") : List.of();

        if (!config.isConfigurationSection("world-filter")) {
            if (!whitelist.isEmpty()) {
                List<String> migratedWhitelist = subtractIgnoreCase(whitelist, blacklist);
                config.set("world-filter.mode", "WHITELIST");
                config.set("world-filter.worlds", migratedWhitelist);
                plugin.getLogger().warning("Migrated legacy world-whitelist into world-filter.mode=WHITELIST and world-filter.worlds.");
                if (!blacklist.isEmpty()) {
                    plugin.getLogger().warning("Legacy world-blacklist had precedence over world-whitelist; blacklisted worlds were removed from the migrated whitelist.");
                }
            } else {
                config.set("world-filter.mode", "BLACKLIST");
                config.set("world-filter.worlds", new ArrayList<>(blacklist));
                plugin.getLogger().warning("Migrated legacy world-blacklist into world-filter.mode=BLACKLIST and world-filter.worlds.");
            }
        } else {
            plugin.getLogger().warning("Removed legacy world-whitelist/world-blacklist keys because world-filter is already configured.");
        }

        config.set("world-whitelist", null);
        config.set("world-blacklist", null);
    }

    /**
     * Keeps whitelist entries in their original order and case unless they match a blacklist entry
     * ignoring case under Locale.ROOT; null entries are dropped and duplicates in the whitelist
     * are kept.
     */
    private static List<String> subtractIgnoreCase(List<String> whitelist, List<String> blacklist) {
        Set<String> blocked = new LinkedHashSet<>();
        for (String world : blacklist) {
            if (world != null) {
                blocked.add(world.toLowerCase(Locale.ROOT));
            }
        }

        List<String> migrated = new ArrayList<>();
        for (String world : whitelist) {
            if (world != null && !blocked.contains(world.toLowerCase(Locale.ROOT))) {
                migrated.add(world);
            }
        }
        return migrated;
    }

    private static void migrateSoundSettings(JavaPlugin plugin, YamlConfiguration config) {
        renameLegacyKey(plugin, config, "sound", "sounds.teleport");
        renameLegacyKey(plugin, config, "countdown-sound", "sounds.countdown");
    }

    /**
     * Copies the legacy value only when the new path is not set in the file itself (contains with
     * ignoreDefault true); if the new path is already set, that value wins. The legacy key is
     * removed in both cases.
     */
    private static void renameLegacyKey(JavaPlugin plugin, YamlConfiguration config, String legacyKey, String newKey) {
        if (config.contains(legacyKey, true)) {
            if (!config.contains(newKey, true)) {
                config.set(newKey, config.get(legacyKey));
                plugin.getLogger().warning("Renamed legacy config key '" + legacyKey + "' to '" + newKey + "'.");
            } else {
                plugin.getLogger().warning("Removed legacy config key '" + legacyKey + "'; " + newKey + " is already configured.");
            }
            config.set(legacyKey, null);
        }
    }

    /**
     * A non-blank VERSION_KEY is returned trimmed; otherwise the file is treated as "1.0",
     * whatever the legacy key holds.
     */
    private static String readSchemaVersion(JavaPlugin plugin, YamlConfiguration config, String fileName) {
        String version = config.getString(VERSION_KEY);
        if (version != null && !version.isBlank()) {
            return version.trim();
        }

        if (config.contains(LEGACY_VERSION_KEY, true)) {
            plugin.getLogger().warning(fileName + " uses legacy '" + LEGACY_VERSION_KEY + "'. Treating it as schema 1.0 and migrating to the new 'version' field.");
        } else {
            plugin.getLogger().warning(fileName + " is missing schema version. Treating it as schema 1.0.");
        }
        return "1.0";
    }

    private static YamlConfiguration loadDefaults(JavaPlugin plugin, String resourceName) {
        // requireNonNull turns an absent jar resource into a NullPointerException carrying a
        // readable message, which the catch below logs before falling back to an empty
        // configuration.
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(plugin.getResource(resourceName), "Missing bundled resource " + resourceName), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException | NullPointerException exception) {
            plugin.getLogger().warning("Could not load bundled default " + resourceName + ": " + exception.getMessage());
            return new YamlConfiguration();
        }
    }

    private static boolean hasDeprecatedConfigKeys(YamlConfiguration config) {
        if (config.contains(LEGACY_VERSION_KEY, true)
                || config.contains("world-whitelist", true)
                || config.contains("world-blacklist", true)
                || config.contains("sound", true)
                || config.contains("countdown-sound", true)) {
            return true;
        }
        for (String key : CONFIG_MESSAGE_KEYS) {
            if (config.contains(key, true)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasConfigMessageKeys(YamlConfiguration config) {
        for (String key : CONFIG_MESSAGE_KEYS) {
            if (config.contains(key, true)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDeprecatedMessagesKeys(YamlConfiguration messages) {
        return messages.contains(LEGACY_VERSION_KEY, true);
    }

    /**
     * Checks leaf paths only: sections are skipped because their leaves cover them, so a default
     * section with no leaves is never reported missing.
     */
    private static boolean hasMissingDefaults(YamlConfiguration current, YamlConfiguration defaults) {
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) {
                continue;
            }
            if (!current.contains(key, true)) {
                return true;
            }
        }
        return false;
    }

    private static void mergeMissingDefaults(JavaPlugin plugin, YamlConfiguration current, YamlConfiguration defaults) {
        mergeMissingDefaults(plugin, current, defaults, "");
    }

    /**
     * Recursive merge that never overwrites: paths are built by joining with dots, for example
     * "search" + "max-radius" gives "search.max-radius". Keys are read relative to the current
     * defaults section but written to the root with the full path.
     */
    private static void mergeMissingDefaults(JavaPlugin plugin, YamlConfiguration current, ConfigurationSection defaults, String prefix) {
        for (String key : defaults.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (defaults.isConfigurationSection(key)) {
                // The user holds a plain value where the default has a section, so the whole
                // default subtree under it is skipped.
                if (current.contains(path, true) && !current.isConfigurationSection(path)) {
                    plugin.getLogger().warning("Could not safely migrate key '" + path + "' because the existing value is not a section. Keeping user value.");
                    continue;
                }
                if (!current.isConfigurationSection(path)) {
                    current.createSection(path);
                }
                ConfigurationSection child = defaults.getConfigurationSection(key);
                if (child != null) {
                    mergeMissingDefaults(plugin, current, child, path);
                }
                continue;
            }

            // The reverse conflict, a user section where the default is a plain value, is also
            // left as the user wrote it.
            if (current.isConfigurationSection(path)) {
                plugin.getLogger().warning("Could not safely add default key '" + path + "' because the existing value is a section. Keeping user value.");
                continue;
            }
            if (!current.contains(path, true)) {
                current.set(path, defaults.get(key));
            }
        }
    }

    /**
     * Compares numbers part by part, and missing parts count as 0. For example, "1.1" equals
     * "1.1.0", "v1.2" is less than "1.10" because 10 > 2, and null or blank is read as "1.0".
     */
    private static int compareVersions(String left, String right) {
        // Text after a part's leading digits is ignored, so "1.1-beta" compares equal to "1.1".
        String[] leftParts = normalizeVersion(left).split("\\.");
        String[] rightParts = normalizeVersion(right).split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < max; index++) {
            int leftValue = parsePart(leftParts, index);
            int rightValue = parsePart(rightParts, index);
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return 0;
    }

    private static String normalizeVersion(String version) {
        if (version == null || version.isBlank()) {
            return "1.0";
        }
        // Only one leading v or V is stripped.
        return version.trim().replaceFirst("^[vV]", "");
    }

    private static int parsePart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            // Cuts each part at its first non-digit; an empty or overflowing part such as "" or
            // "99999999999" throws NumberFormatException and counts as 0.
            return Integer.parseInt(parts[index].replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Copies the file into backups/ under the data folder as <name>-<timestamp>.yml.bak, adding a
     * counter on collision. It returns null on any failure, which the caller treats as a reason
     * not to rewrite. Files.copy without REPLACE_EXISTING also fails if the name appears between
     * the exists check and the copy.
     */
    private static File createBackup(JavaPlugin plugin, File file) {
        File backupDir = new File(plugin.getDataFolder(), "backups");
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            plugin.getLogger().warning("Could not create backup directory: " + backupDir.getAbsolutePath());
            return null;
        }

        String baseName = file.getName();
        if (baseName.toLowerCase(Locale.ROOT).endsWith(".yml")) {
            baseName = baseName.substring(0, baseName.length() - 4);
        }
        String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
        File backup = new File(backupDir, baseName + "-" + timestamp + ".yml.bak");

        int suffix = 1;
        while (backup.exists()) {
            backup = new File(backupDir, baseName + "-" + timestamp + "-" + suffix + ".yml.bak");
            suffix++;
        }

        try {
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            plugin.getLogger().info("Created backup for " + file.getName() + ": " + backup.getAbsolutePath());
            return backup;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not backup " + file.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Carries the live YAML trees so that migration steps change the same objects updateAll later
     * saves.
     */
    private record MigrationContext(JavaPlugin plugin, YamlConfiguration config, YamlConfiguration messages,
                                    YamlConfiguration defaultMessages) {
    }

    @FunctionalInterface
    private interface ConfigMigrationAction {
        void apply(JavaPlugin plugin, MigrationContext context, boolean allowMessageMigration);
    }

    /**
     * One link in the migration chain; action turns a tree at fromVersion into one at toVersion.
     */
    private record ConfigMigrationStep(String fromVersion, String toVersion, ConfigMigrationAction action) {
    }

    @FunctionalInterface
    private interface MessagesMigrationAction {
        void apply(JavaPlugin plugin, YamlConfiguration messages);
    }

    private record MessagesMigrationStep(String fromVersion, String toVersion, MessagesMigrationAction action) {
    }
}
