/*
 * Each test starts one server with Steve online and no countdown or cooldown. It then calls rtp or
 * rtpAround, which rewrites config.yml from the bundled file plus the given values, reloads, runs
 * the command and ticks 200 times. Only the lines Steve was sent during that call come back, so
 * one check never sees an earlier attempt's messages. Fixed centres pick spots in the generated
 * world with known terrain, and each spot is tried with and without the rule under test.
 */
package org.obrevio.qRTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the teleport jobs rest on, each seen through /rtp as a player types it: Steve, not
 * an operator, with no countdown or cooldown.
 */
class RulesTest {
    /**
     * Matched with the "[qRTP] " prefix that said keeps in front of it.
     */
    private static final String NO_SAFE_SPOT = "No safe location was found. Please try again.";

    @TempDir
    Path root;

    /**
     * Both are 0 so that repeated /rtp calls are not held up by a countdown or refused by a
     * cooldown.
     */
    private TestServer start() throws Exception {
        TestServer test = TestServer.start(root, Map.of("countdown-seconds", 0, "cooldown-seconds", 0));
        test.run("join Steve");
        return test;
    }

    /**
     * Reloads with the search centred on x, z at exactly radius blocks and the given values, then
     * runs /rtp; returns what Steve was told.
     */
    private List<String> rtpAround(TestServer test, double x, double z, int radius, Map<String, Object> values) throws Exception {
        // The same minimum and maximum keep every candidate exactly radius blocks from the centre.
        // The zeros are repeated because each reconfigure starts again from the bundled file.
        Map<String, Object> config = new HashMap<>(Map.of("countdown-seconds", 0, "cooldown-seconds", 0,
                "search.center.mode", "CUSTOM", "search.center.x", x, "search.center.z", z,
                "search.min-radius", radius, "search.max-radius", radius));
        // Values passed in replace the defaults above when the keys are the same.
        config.putAll(values);
        return rtp(test, config, "Steve /rtp");
    }

    private List<String> rtp(TestServer test, Map<String, Object> config, String command) throws Exception {
        test.reconfigure(config);
        // The count taken here marks where this call's lines begin.
        int before = test.said("Steve").size();
        test.run(command);
        // 200 ticks also cover a five-second countdown where a config leaves it in place, as the
        // world-border test does.
        test.tick(200);
        List<String> said = test.said("Steve");
        return said.subList(before, said.size());
    }

    private static Material ground(Location at) {
        // The block under the feet, at y - 1.
        return at.getWorld().getTypeAt(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ());
    }

    private static boolean teleported(List<String> said) {
        return said.stream().anyMatch(line -> line.contains("Teleported Steve"));
    }

    @Test
    void safetyRulesRejectLeavesDangerousBlocksWaterAndCliffs() throws Exception {
        try (TestServer test = start()) {
            // A clump of forest leaves.
            assertTrue(rtpAround(test, 68, -60, 2, Map.of()).contains("[qRTP] " + NO_SAFE_SPOT));
            // With avoid-leaves off, the same ring gives a landing on the leaves themselves.
            assertTrue(teleported(rtpAround(test, 68, -60, 2, Map.of("safety.avoid-leaves", false))));
            assertEquals(Material.OAK_LEAVES, ground(test.player("Steve").getLocation()));

            // Desert sand, once added to the dangerous blocks.
            assertTrue(teleported(rtpAround(test, -100, 100, 2, Map.of())));
            assertEquals(Material.SAND, ground(test.player("Steve").getLocation()));
            // The custom list, written in lower case, makes sand dangerous, and the same ring now
            // fails.
            assertTrue(rtpAround(test, -100, 100, 2, Map.of("safety.dangerous-blocks", List.of("sand"))).contains("[qRTP] " + NO_SAFE_SPOT));

            // The shore: the ocean itself is never landed on, the sand beside it only without
            // avoid-water.
            Map<String, Object> noNeighborhood = Map.of("safety.neighborhood-check.enabled", false);
            // With the neighbourhood check off, only the landing column is judged, yet the ring
            // still fails with the default avoid-water.
            assertTrue(rtpAround(test, -204, 0, 1, noNeighborhood).contains("[qRTP] " + NO_SAFE_SPOT));
            assertTrue(teleported(rtpAround(test, -204, 0, 1, Map.of("safety.neighborhood-check.enabled", false, "safety.avoid-water", false))));
            Location shore = test.player("Steve").getLocation();
            assertEquals(Material.SAND, ground(shore));
            // Water lies beside the landing column, so only avoid-water being off allowed it.
            assertEquals(Material.WATER, shore.getWorld().getTypeAt(shore.getBlockX(), 63, -1));

            // Within two blocks of a six-block cliff's top edge the drop fails the neighbourhood
            // check; beside a one-block step up of leaves nothing drops.
            assertTrue(rtpAround(test, 97, 200, 1, Map.of("safety.neighborhood-check.radius", 2)).contains("[qRTP] " + NO_SAFE_SPOT));
            // With the neighbourhood check off, the same cliff-top ring is accepted.
            assertTrue(teleported(rtpAround(test, 97, 200, 1, noNeighborhood)));
            assertTrue(teleported(rtpAround(test, 64, -60, 1, Map.of())));
            // The landing column is x 63, one block west of the centre 64.
            assertEquals(63, test.player("Steve").getLocation().getBlockX());
        }
    }

    @Test
    void theWorldBorderBoundsTheSearchUnlessDisabled() throws Exception {
        try (TestServer test = start()) {
            Map<String, Object> ring = Map.of("search.min-radius", 800, "search.max-radius", 800);
            // With the border respected, a ring of 800 in the nether yields no safe spot.
            assertTrue(rtp(test, ring, "Steve /rtp world world_nether").contains("[qRTP] " + NO_SAFE_SPOT));

            Map<String, Object> ignoringBorder = new HashMap<>(ring);
            ignoringBorder.put("search.respect-world-border", false);
            assertTrue(teleported(rtp(test, ignoringBorder, "Steve /rtp world world_nether")));
            Location at = test.player("Steve").getLocation();
            assertEquals("world_nether", at.getWorld().getName());
            // The landing lies more than 500 out on x or z, well away from the centre.
            assertTrue(Math.max(Math.abs(at.getX()), Math.abs(at.getZ())) > 500, at.toString());
        }
    }

    @Test
    void chunkModesKeepTheSearchToLoadedOrGeneratedChunks() throws Exception {
        try (TestServer test = start()) {
            World world = test.server.getWorld("world");
            assertTrue(rtpAround(test, 300, 300, 10, Map.of("search.loaded-chunks-only", true)).contains("[qRTP] " + NO_SAFE_SPOT));
            assertTrue(rtpAround(test, 300, 300, 10, Map.of("search.generated-chunks-only", true)).contains("[qRTP] " + NO_SAFE_SPOT));
            // 300 >> 4 = 18 and 310 >> 4 = 19, so neither chunk was generated by the two
            // restricted searches.
            assertFalse(world.isChunkGenerated(300 >> 4, 300 >> 4) || world.isChunkGenerated(310 >> 4, 310 >> 4));

            // With both modes off, the search may load chunks, and the landing chunk is loaded
            // afterwards.
            assertTrue(teleported(rtpAround(test, 300, 300, 10, Map.of())));
            Location at = test.player("Steve").getLocation();
            assertTrue(world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4));
        }
    }

    @Test
    void invalidValuesFallBackWithAWarning() throws Exception {
        try (TestServer test = start()) {
            // Four invalid values at once; each must fall back with its own warning while the
            // teleport still goes ahead.
            List<String> said = rtp(test, Map.of("countdown-seconds", 0, "cooldown-seconds", 0, "search.max-radius", -5,
                    "search.center.mode", "nowhere", "safety.neighborhood-check.radius", 7, "sounds.teleport", "NOT_A_SOUND"), "Steve /rtp");
            // containsAll ignores order and any other warnings.
            assertTrue(test.warnings().containsAll(List.of(
                    "[qRTP] WARNING: search.max-radius must be greater than 0. Falling back to 1000.",
                    "[qRTP] WARNING: search.center.mode must be WORLD_SPAWN, ZERO, PLAYER, or CUSTOM. Falling back to WORLD_SPAWN.",
                    "[qRTP] WARNING: safety.neighborhood-check.radius must be between 0 and 2. Falling back to 1.",
                    "[qRTP] WARNING: Invalid sound configured at sounds.teleport: NOT_A_SOUND")), test.warnings().toString());
            assertTrue(teleported(said), said.toString());
            // The player is told about the bad sound as well as the console.
            assertTrue(said.contains("[qRTP] The configured sound is invalid."), said.toString());
        }
    }

    @Test
    void messagesTakeMiniMessageLegacyCodesThePrefixAndTheWrapper() throws Exception {
        try (TestServer test = start()) {
            // messages.yml is written directly, and /qrtp reload from the console reads it.
            test.write("messages.yml", Map.of("prefix", "<gray>[RTP]</gray> ", "teleport-message", "<green>Landed at {x}"));
            test.run("/qrtp reload", "Steve /rtp");
            test.tick(100);
            int x = test.player("Steve").getLocation().getBlockX();
            // The raw output keeps the § codes: <gray> becomes §7, </gray> becomes §r and <green>
            // becomes §a.
            assertTrue(test.output.contains("[Steve] §7[RTP]§r §aLanded at " + x), test.output.toString());

            // Legacy & codes and the message-format wrapper: [PREFIX] and [MESSAGE] are filled in.
            test.write("messages.yml", Map.of("prefix", "&7[RTP] ", "message-format", "&8» [PREFIX][MESSAGE]"));
            test.run("/qrtp reload", "Steve /rtp biome mars");
            assertTrue(test.output.contains("[Steve] §8» §7[RTP] §cInvalid biome: mars"), test.output.toString());
        }
    }
}
