package it.torsalia.cobblestacker;

import com.cobblemon.mod.neoforge.CobblemonNeoForge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the host as the launcher does: the mod and the Cobblemon stand-in are loaded once per run
 * (the event bus is static, as in the game), and each test gets a fresh server with the default config.
 */
abstract class HostTest {
    static final Path GAME_DIR;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("cobblestacker");
            FMLPaths.loadAbsolutePaths(GAME_DIR);
            ModLoader.loadMods(List.of(CobbleStackerMod.class.getName(), CobblemonNeoForge.class.getName()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Main host;
    ServerLevel level;

    @BeforeEach
    void freshServer() throws IOException {
        Path world = GAME_DIR.resolve("world");
        if (Files.exists(world)) {
            try (Stream<Path> files = Files.walk(world)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        config("");
        startServer();
    }

    void startServer() {
        host = new Main();
        level = host.server.overworld();
    }

    @AfterEach
    void stopServer() {
        host.server.stop();
    }

    /** Writes the config file with these JSON members and reloads it, as an operator would. */
    static void config(String members) {
        try {
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("cobblestacker.json"), "{" + members + "}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CobbleStackerMod.getInstance().reload();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) host.run(line);
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    /** The id that a summon or drop line printed last. */
    static int id(String output) {
        String[] words = output.trim().split("\\s+");
        return Integer.parseInt(words[words.length - 1]);
    }

    List<LivingEntity> mobs(EntityType<?> type) {
        return entities(LivingEntity.class).stream().filter(e -> e.getType() == type).toList();
    }

    <T extends Entity> List<T> entities(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(-1e4, -64, -1e4, 1e4, 320, 1e4), entity -> true);
    }
}
