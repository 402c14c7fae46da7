// Stand-in for a world of a Paper server: adds getChunkAtAsync, which plugins find by reflection.
package standin;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class PaperWorld extends World {
    public PaperWorld(String name, boolean nether, double borderSize) {
        super(name, nether, borderSize);
    }

    /**
     * Loads (or generates) the chunk on a later tick and completes with whether it is loaded.
     */
    public CompletableFuture<Boolean> getChunkAtAsync(int x, int z, boolean generate) {
        // Paper's future completes with the Chunk, not a Boolean.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> future.complete(loadChunk(x, z, generate)));
        return future;
    }
}
