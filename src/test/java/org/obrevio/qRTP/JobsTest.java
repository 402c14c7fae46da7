/*
 * Each test runs qRTP inside a TestServer rooted at its own JUnit temporary directory, so no files
 * carry over between tests. A test may write config values before enabling. It then drives the
 * server with console lines through run, where a leading player name sends the command as that
 * player, and advances time with tick. Last, it checks the chat lines, positions and data-folder
 * files that result. try-with-resources closes each server, which stops it; the first test starts
 * a second server on the same root to see what a restart keeps.
 */
package org.obrevio.qRTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthStandIn;

/**
 * One test for each job of the plugin, run on the stand-in server as a player or the console would.
 */
class JobsTest {
    /**
     * JUnit injects a new empty directory for each test; the plugin's data folder is
     * root/plugins/qRTP.
     */
    @TempDir
    Path root;

    @Test
    void enableWritesItsFilesAndStopSavesStatistics() throws Exception {
        // Declared outside the try so Alex's UUID is still at hand once the first server has
        // stopped.
        String alex;
        // An empty map makes start write no config.yml, so the plugin must create all three files
        // itself in an empty data folder.
        try (TestServer test = TestServer.start(root, Map.of())) {
            for (String name : List.of("config.yml", "messages.yml", "playerdata.yml")) {
                assertTrue(new File(test.dataFolder, name).isFile(), name);
            }
            // warnings() keeps only output lines starting with "[qRTP] WARNING", so the default
            // files must load without a single one.
            assertEquals(List.of(), test.warnings());
            test.run("join Alex op", "Alex /rtp");
            test.tick(60);
            assertTrue(test.saidContaining("Alex", "Teleported Alex"));
            alex = test.player("Alex").getUniqueId().toString();
            // With the file deleted, it can only exist afterwards if stopping the server wrote it,
            // so the next check proves that stop saves statistics.
            Files.delete(new File(test.dataFolder, "playerdata.yml").toPath());
        }
        // The path is rebuilt from root because the first server is out of scope; it is the same
        // plugins/qRTP folder.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(root.toFile(), "plugins/qRTP/playerdata.yml"));
        // Statistics are keyed "<uuid>.rtp_count"; the default 0 makes a missing entry fail the
        // assertion instead of passing.
        assertEquals(1, saved.getInt(alex + ".rtp_count", 0));

        // A byte snapshot taken before the restart, so the comparison below shows that loading an
        // up-to-date config leaves it unchanged.
        byte[] config = Files.readAllBytes(root.resolve("plugins/qRTP/config.yml"));
        try (TestServer again = TestServer.start(root, Map.of())) {
            assertEquals(List.of(), again.warnings());
            // No backups folder may appear, since only a migrated config gets a backup.
            assertFalse(new File(again.dataFolder, "backups").exists());
            assertEquals(new String(config), Files.readString(root.resolve("plugins/qRTP/config.yml")));
        }
    }

    @Test
    void rtpCountsDownThenTeleportsSafelyAndStartsTheCooldown() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            test.run("join Steve", "Steve /rtp");
            // 130 ticks cover the five one-second titles (5 × 20 = 100 ticks) plus the search and
            // the teleport.
            test.tick(130);
            List<String> said = test.said("Steve");
            // Only the countdown titles are kept, so the exact list checks their order from 5 down
            // to 1 with no gap or repeat.
            List<String> titles = said.stream().filter(line -> line.startsWith("title: Teleporting in")).toList();
            assertEquals(List.of("title: Teleporting in 5... | ", "title: Teleporting in 4... | ", "title: Teleporting in 3... | ",
                    "title: Teleporting in 2... | ", "title: Teleporting in 1... | "), titles);
            assertTrue(said.contains("[qRTP] Searching for a safe location..."), said.toString());

            Location at = test.player("Steve").getLocation();
            assertEquals("world", at.getWorld().getName());
            TestServer.assertSafe(at);
            // The bound of 1001 leaves one block over the default radius of 1000 for the
            // half-block centring; a landing at block 1000 has its centre at 1000.5, exactly 1000
            // from 0.5.
            assertTrue(Math.hypot(at.getX() - 0.5, at.getZ() - 0.5) <= 1001, at.toString());
            // The message uses block coordinates, the floor of the position, so it is rebuilt the
            // same way here.
            String teleported = "Teleported Steve to " + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + " in world.";
            assertTrue(test.saidContaining("Steve", teleported), said.toString());
            YamlConfiguration stats = YamlConfiguration.loadConfiguration(new File(test.dataFolder, "playerdata.yml"));
            assertEquals(1, stats.getInt(test.player("Steve").getUniqueId() + ".rtp_count", 0));

            // Sent straight after a successful teleport, so the new cooldown refuses it; only the
            // prefix is matched because the remaining time varies.
            test.run("Steve /rtp");
            assertTrue(test.saidContaining("Steve", "You must wait "), test.said("Steve").toString());
        }
    }

    @Test
    void rtpWorldLandsInThatWorldAndHonoursTheWorldFilter() throws Exception {
        // A countdown of 0 skips the titles, so 60 ticks only have to cover the search and the
        // teleport.
        try (TestServer test = TestServer.start(root, Map.of("countdown-seconds", 0))) {
            test.run("join Steve", "Steve /rtp world world_nether");
            test.tick(60);
            assertEquals("world_nether", test.player("Steve").getWorld().getName());
            TestServer.assertSafe(test.player("Steve").getLocation());
            // The teleport must finish without any cancel message being sent on the way.
            assertFalse(test.saidContaining("Steve", "Teleport cancelled."), test.said("Steve").toString());

            test.run("Steve /rtp world nowhere");
            assertTrue(test.saidContaining("Steve", "World not found: nowhere"));

            // reconfigure rewrites config.yml from the bundled file plus only these values, so the
            // countdown of 0 set at start is not carried over. With the default filter mode, the
            // listed world is the one refused.
            test.reconfigure(Map.of("world-filter.worlds", List.of("world")));
            test.run("Steve /rtp world world");
            assertTrue(test.saidContaining("Steve", "RTP is not allowed in this world."));
        }
    }

    @Test
    void rtpBiomeLandsInThatBiome() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("countdown-seconds", 0))) {
            test.run("join Steve", "Steve /rtp biome desert");
            // A biome search is given more ticks than a plain one.
            test.tick(100);
            Location at = test.player("Steve").getLocation();
            // The biome is read at the ground block under the feet, one below the landing
            // position.
            assertEquals(Biome.DESERT, at.getWorld().getBiome(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()), at.toString());
            TestServer.assertSafe(at);

            test.run("Steve /rtp biome mars");
            assertTrue(test.saidContaining("Steve", "Invalid biome: mars"));
        }
    }

    @Test
    void rtpasMovesAnotherPlayerAndAnswersTheConsole() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            // A line with no player name runs as the console, which /rtpas needs to name its
            // target.
            test.run("join Steve", "/rtpas Steve world world_nether");
            test.tick(60);
            assertEquals("world_nether", test.player("Steve").getWorld().getName());
            assertTrue(test.saidContaining("console", "Teleported Steve to a safe random location."));

            test.run("/rtpas Steve planet x");
            // A mode word other than world or biome is refused before any search starts.
            assertTrue(test.saidContaining("console", "Mode must be 'world' or 'biome'."));
        }
    }

    @Test
    void reloadAppliesChangedValuesAndCancelsRunningCountdowns() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            test.run("join Steve", "Steve /rtp");
            // 30 ticks is part way through the five-second countdown, so it is still running when
            // the reload arrives.
            test.tick(30);
            test.reconfigure(Map.of("countdown-seconds", 0));
            assertTrue(test.saidContaining("console", "Configuration and messages reloaded."));
            assertTrue(test.saidContaining("Steve", "Your RTP was cancelled because qRTP reloaded."));

            // The first line after the reload must be the search message with no title before it.
            // That shows the new countdown of 0 is used, and the cancelled request left no
            // cooldown behind.
            int before = test.said("Steve").size();
            test.run("Steve /rtp");
            assertEquals("[qRTP] Searching for a safe location...", test.said("Steve").get(before));
        }
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            // join with a boolean operator flag returns the Player objects that tabComplete needs.
            Player steve = test.server.join("Steve", false);
            Player alex = test.server.join("Alex", true);
            assertEquals(List.of("world", "biome"), test.server.tabComplete(steve, "/rtp "));
            assertEquals(List.of("world", "world_nether"), test.server.tabComplete(steve, "/rtp world "));
            // The prefix "d" narrows the biome suggestions to desert alone.
            assertEquals(List.of("desert"), test.server.tabComplete(steve, "/rtp biome d"));
            // Steve, without operator rights, gets no /qrtp suggestions, while the operator Alex
            // is offered reload.
            assertEquals(List.of(), test.server.tabComplete(steve, "/qrtp "));
            assertEquals(List.of("reload"), test.server.tabComplete(alex, "/qrtp r"));
        }
    }

    @Test
    void movingTakingDamageAndQuittingCancel() throws Exception {
        // A single search slot lets the last step check that quitting frees a slot.
        try (TestServer test = TestServer.start(root, Map.of("search.max-concurrent-searches", 1))) {
            test.run("join Steve", "Steve /rtp");
            test.tick(30);
            // Moving three blocks during the countdown cancels it.
            test.run("move Steve 3 0 0");
            assertTrue(test.saidContaining("Steve", "Teleport cancelled."));
            test.run("Steve /rtp");
            test.tick(30);
            test.run("damage Steve");
            // 150 ticks run past where the countdown would have ended, so a late teleport would
            // show up.
            test.tick(150);
            // Exactly two cancels, one for the move and one for the damage.
            assertEquals(2, test.said("Steve").stream().filter(line -> line.equals("[qRTP] Teleport cancelled.")).count());
            assertFalse(test.saidContaining("Steve", "Teleported"));

            // Bob, an operator like Alex, must be told of his search without any tick passing.
            // With one search slot, that holds only if Alex quitting released the slot.
            test.run("join Alex op", "join Bob op", "Alex /rtp", "quit Alex", "Bob /rtp");
            assertTrue(test.saidContaining("Bob", "Searching for a safe location..."), test.said("Bob").toString());
        }
    }

    @Test
    void aBusyServerQueuesThenRefuses() throws Exception {
        // One slot and a queue of one: Steve takes the slot, Alex waits in the queue, and Bob
        // finds both full and is refused.
        try (TestServer test = TestServer.start(root, Map.of("countdown-seconds", 0, "search.max-concurrent-searches", 1, "search.queue-size", 1))) {
            test.run("join Steve", "join Alex", "join Bob", "Steve /rtp", "Alex /rtp", "Bob /rtp");
            assertTrue(test.saidContaining("Alex", "RTP is busy. Your request was queued."));
            assertTrue(test.saidContaining("Bob", "RTP is busy right now. Please try again in a moment."));
            // 150 ticks let Steve's search finish and Alex's queued one run after it.
            test.tick(150);
            assertTrue(test.saidContaining("Steve", "Teleported Steve"));
            assertTrue(test.saidContaining("Alex", "Teleported Alex"));
            TestServer.assertSafe(test.player("Alex").getLocation());
        }
    }

    @Test
    void aSchema10ConfigIsMigratedWithABackup() throws Exception {
        File dataFolder = root.resolve("plugins/qRTP").toFile();
        // mkdirs must succeed because the temporary root is new, so the old-style config is in
        // place before the plugin first loads.
        assertTrue(dataFolder.mkdirs());
        Files.writeString(new File(dataFolder, "config.yml").toPath(), String.join("\n",
                "radius: 40",
                "sound: BLOCK_NOTE_BLOCK_PLING",
                "world-whitelist: [world_nether]",
                "teleport-message: '&bWoosh to {x} {z}'",
                "countdown-seconds: 0", ""));
        try (TestServer test = TestServer.start(root, Map.of())) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            // After migration the config carries version "1.1". Each old key is moved: radius to
            // search.max-radius, sound to sounds.teleport, and world-whitelist to a WHITELIST
            // filter.
            assertEquals("1.1", config.getString("version"));
            assertEquals(40, config.getInt("search.max-radius", 0));
            assertEquals("BLOCK_NOTE_BLOCK_PLING", config.getString("sounds.teleport"));
            assertEquals("WHITELIST", config.getString("world-filter.mode"));
            assertEquals(List.of("world_nether"), config.getStringList("world-filter.worlds"));
            // None of the old top-level keys may remain.
            assertFalse(config.isSet("radius") || config.isSet("sound") || config.isSet("world-whitelist") || config.isSet("teleport-message"));
            YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(dataFolder, "messages.yml"));
            // teleport-message moves from config.yml to messages.yml unchanged.
            assertEquals("&bWoosh to {x} {z}", messages.getString("teleport-message"));
            // list() returns null when the folder is missing, hence the assertNotNull.
            String[] backups = new File(dataFolder, "backups").list();
            assertNotNull(backups);
            assertTrue(List.of(backups).stream().anyMatch(name -> name.startsWith("config-")), List.of(backups).toString());

            test.run("join Steve", "Steve /rtp");
            // Steve starts in "world", which the migrated whitelist leaves out.
            assertTrue(test.saidContaining("Steve", "RTP is only allowed in whitelisted worlds."));
            test.run("Steve /rtp world world_nether");
            test.tick(60);
            Location at = test.player("Steve").getLocation();
            // The migrated radius of 40, plus one block of slack for centring.
            assertTrue(Math.hypot(at.getX() - 0.5, at.getZ() - 0.5) <= 41, at.toString());
            // The migrated message fills {x} and {z}; said strips the colour codes.
            assertTrue(test.saidContaining("Steve", "Woosh to " + at.getBlockX() + " " + at.getBlockZ()));
            assertTrue(test.saidContaining("Steve", "sound: BLOCK_NOTE_BLOCK_PLING"));
        }
    }

    @Test
    void placeholdersCountTeleports() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            test.run("join Alex op", "join Bob op", "Alex /rtp");
            test.tick(60);
            test.run("Alex /rtp");
            test.tick(60);
            test.run("Bob /rtp");
            test.tick(60);
            test.run("papi Alex %qrtp_player_usage_count% %qrtp_global_usage_count%");
            // Alex teleported twice and Bob once, so Alex's own count is 2 and the global count is
            // 3.
            assertTrue(test.saidContaining("server", "2 3"), test.said("server").toString());
        }
    }

    @Test
    void anOperatorIsToldOfANewerVersion() throws Exception {
        // Serves versions 9.9.9 and 1.0.0 for "qrtp" on port 443 with a keystore, so the update
        // check gets a reply. Per the expected messages, 1.0.0 is the plugin's own version.
        ModrinthStandIn modrinth = new ModrinthStandIn(443, "stubs/modrinth/keystore.p12", "qrtp", List.of("9.9.9", "1.0.0"));
        try (TestServer test = TestServer.start(root, Map.of())) {
            // Joins until the check has come back; a check of an earlier test's plugin may log first.
            TestServer.await(() -> {
                // Each try quits Alex again, so the next join is a fresh one that can carry the
                // notice.
                test.run("join Alex op");
                boolean told = test.saidContaining("Alex", "A newer qRTP version is available: 1.0.0 -> 9.9.9");
                test.run("quit Alex");
                return told;
            });
            assertTrue(test.output.contains("[qRTP] WARNING: A newer qRTP version is available on Modrinth: current 1.0.0, latest 9.9.9."));
            test.run("join Steve");
            // A player without operator rights is told nothing on joining.
            assertEquals(List.of(), test.said("Steve"));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            modrinth.stop();
        }
    }

    @Test
    void withoutPaperChunksLoadSynchronouslyAndRtpStillLands() throws Exception {
        // Built directly, with paper set to false, so config.yml can be written before enable is
        // called.
        TestServer test = new TestServer(root, false);
        try (test) {
            // Around 300, 300, where no chunk is loaded at start.
            test.write("config.yml", Map.of("search.center.mode", "CUSTOM", "search.center.x", 300, "search.center.z", 300, "search.max-radius", 10));
            test.enable();
            test.run("join Steve op", "Steve /rtp");
            test.tick(60);
            assertTrue(test.saidContaining("Steve", "Teleported Steve"), test.said("Steve").toString());
            Location at = test.player("Steve").getLocation();
            // The centre is the custom 300, 300 and the radius 10, so 11 allows one block for
            // centring.
            assertTrue(Math.hypot(at.getX() - 300, at.getZ() - 300) <= 11, at.toString());
            TestServer.assertSafe(at);
        }
    }
}
