package org.obrevio.qRTP;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * The stand-in server with qRTP loaded from the test class path, driven through its console lines
 * and ticked by the test. Everything it prints is kept in output.
 */
final class TestServer implements AutoCloseable {
    /**
     * Synchronized because lines can arrive from other threads, as the update check's do. Readers
     * copy it before iterating.
     */
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final StandInServer server;
    final File dataFolder;

    TestServer(Path root, boolean paper) {
        this.server = new StandInServer(root.toFile(), paper, output::add);
        this.dataFolder = root.resolve("plugins").resolve("qRTP").toFile();
    }

    /**
     * Enables qRTP with the bundled config.yml changed by the given values (none: an empty data
     * folder).
     */
    static TestServer start(Path root, Map<String, Object> config) throws Exception {
        TestServer test = new TestServer(root, true);
        // An empty map leaves the data folder empty, so the plugin writes its own defaults.
        if (!config.isEmpty()) {
            test.write("config.yml", config);
        }
        test.enable();
        return test;
    }

    void enable() throws Exception {
        server.loadPlugin(getClass().getClassLoader());
    }

    /**
     * Writes the bundled file of that name, changed by the given values, into the data folder.
     */
    void write(String name, Map<String, Object> values) throws IOException {
        YamlConfiguration file;
        // Fails at once if no bundled file of that name is on the class path.
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream(name)), StandardCharsets.UTF_8)) {
            file = YamlConfiguration.loadConfiguration(reader);
        }
        // Dotted keys set nested paths, such as search.max-radius under search.
        values.forEach(file::set);
        file.save(new File(dataFolder, name));
    }

    /**
     * Writes the changed config.yml and has the console reload it.
     */
    void reconfigure(Map<String, Object> values) throws IOException {
        write("config.yml", values);
        run("/qrtp reload");
    }

    void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    void tick(int ticks) {
        server.tick(ticks);
    }

    /**
     * What the player (or "console") was sent, without colour codes.
     */
    List<String> said(String name) {
        String prefix = "[" + name + "] ";
        List<String> lines = new ArrayList<>();
        // Copied so that lines added by another thread during the loop cause no error.
        for (String line : List.copyOf(output)) {
            if (line.startsWith(prefix)) {
                // "§." removes each colour code with the character after it.
                lines.add(line.substring(prefix.length()).replaceAll("§.", ""));
            }
        }
        return lines;
    }

    boolean saidContaining(String name, String text) {
        return said(name).stream().anyMatch(line -> line.contains(text));
    }

    List<String> warnings() {
        return List.copyOf(output).stream().filter(line -> line.startsWith("[qRTP] WARNING")).toList();
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /**
     * Solid ground that is neither leaves nor dangerous, free feet and head, and no water in the
     * 3x3 columns around from below the ground to the head.
     */
    static void assertSafe(Location at) {
        World world = at.getWorld();
        int x = at.getBlockX();
        int y = at.getBlockY();
        int z = at.getBlockZ();
        Material ground = world.getTypeAt(x, y - 1, z);
        // Cactus is the one dangerous block checked here.
        assertTrue(ground.isSolid() && ground != Material.OAK_LEAVES && ground != Material.CACTUS, "ground " + ground + " at " + at);
        assertFalse(world.getTypeAt(x, y, z).isSolid(), "feet at " + at);
        assertFalse(world.getTypeAt(x, y + 1, z).isSolid(), "head at " + at);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // From two blocks below the feet (under the ground) up to the head.
                for (int dy = -2; dy <= 1; dy++) {
                    assertTrue(world.getTypeAt(x + dx, y + dy, z + dz) != Material.WATER, "water beside " + at);
                }
            }
        }
    }

    /**
     * Waits for something that another thread does; fails after a generous bound.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 3000 tries of 10 ms gives a bound of about 30 seconds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    @Override
    public void close() {
        server.stop();
    }
}
