/*
 * Stores a stack size per spawner position in a JSON file under the world root, keyed by dimension
 * id and coordinates, and repairs spawner block entity settings. The constructor loads the file.
 * setStackSize and removeSpawner change only the in-memory map, which reaches disk when saveData
 * is called. repairAllLoadedSpawners parses each tracked key back into a position and, for spawner
 * blocks in loaded chunks, hands it to fixSpawnerProperties. That method rewrites missing or
 * non-positive timing and range fields and rebuilds the block entity from the edited data.
 */
package it.torsalia.cobblestacker.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.torsalia.cobblestacker.CobbleStackerMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

public class SpawnerDataManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Map from logical spawner key (world:x:y:z) -> stack size
    private final Map<String, Integer> spawnerStacks = new ConcurrentHashMap<>();

    private final MinecraftServer server;
    /**
     * Resolved once in the constructor; a backup copy written by loadData sits beside it.
     */
    private final Path dataFile;

    // Default values for spawner properties that are missing or invalid
    public static final int DEFAULT_DELAY = 200;
    public static final int DEFAULT_MIN_DELAY = 200;
    public static final int DEFAULT_MAX_DELAY = 800;
    public static final int DEFAULT_SPAWN_COUNT = 4;
    public static final int DEFAULT_MAX_NEARBY = 16;
    public static final int DEFAULT_PLAYER_RANGE = 16;
    public static final int DEFAULT_SPAWN_RANGE = 4;

    public SpawnerDataManager(MinecraftServer server) {
        this.server = server;
        // Use world path for persistence
        dataFile = server.getWorldPath(LevelResource.ROOT).resolve("cobblestacker_spawners.json");
        loadData();
    }

    /**
     * The key joins the dimension id and x, y, z with colons, for example
     * minecraft:overworld:10:64:-5. The dimension id itself contains a colon, so
     * repairAllLoadedSpawners strips the known level prefix before splitting.
     */
    public static String toKey(ServerLevel level, BlockPos pos) {
        return level.dimension().location().toString() + ":" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
    }

    /**
     * An untracked position reads as 1.
     */
    public int getStackSize(ServerLevel level, BlockPos pos) {
        String key = toKey(level, pos);
        return spawnerStacks.getOrDefault(key, 1);
    }

    /**
     * A size of 1 or less removes the entry, so the map and file hold only real stacks and
     * getStackSize reports 1 afterwards.
     */
    public void setStackSize(ServerLevel level, BlockPos pos, int size) {
        String key = toKey(level, pos);
        if (size > 1) {
            spawnerStacks.put(key, size);
        } else {
            spawnerStacks.remove(key);
        }
    }

    public void removeSpawner(ServerLevel level, BlockPos pos) {
        String key = toKey(level, pos);
        spawnerStacks.remove(key);
    }


    /**
     * Validate (and fix if needed) a loaded SpawnerBlockEntity's core numeric fields.
     */
    public void fixSpawnerProperties(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof SpawnerBlockEntity spawnerBE)) return;

        try {
            // Edits a full saved copy of the block entity data, so the result can be loaded back
            // as a new block entity.
            CompoundTag nbt = spawnerBE.saveWithId(level.registryAccess());
            boolean needsUpdate = false;

            // Check and fix fields
            if (!nbt.contains("MinSpawnDelay") || nbt.getShort("MinSpawnDelay") <= 0) {
                nbt.putShort("MinSpawnDelay", (short) DEFAULT_MIN_DELAY);
                needsUpdate = true;
            }
            if (!nbt.contains("MaxSpawnDelay") || nbt.getShort("MaxSpawnDelay") <= 0) {
                nbt.putShort("MaxSpawnDelay", (short) DEFAULT_MAX_DELAY);
                needsUpdate = true;
            }
            if (!nbt.contains("SpawnCount") || nbt.getShort("SpawnCount") <= 0) {
                nbt.putShort("SpawnCount", (short) DEFAULT_SPAWN_COUNT);
                needsUpdate = true;
            }
            // Missing or invalid MaxNearbyEntities takes the config value
            if (!nbt.contains("MaxNearbyEntities") || nbt.getShort("MaxNearbyEntities") <= 0) {
                int maxNearby = CobbleStackerMod.getInstance().getConfig().getSpawnerMaxNearbyEntities();
                nbt.putShort("MaxNearbyEntities", (short) maxNearby);
                needsUpdate = true;
            }
            if (!nbt.contains("RequiredPlayerRange") || nbt.getShort("RequiredPlayerRange") <= 0) {
                nbt.putShort("RequiredPlayerRange", (short) DEFAULT_PLAYER_RANGE);
                needsUpdate = true;
            }
            if (!nbt.contains("SpawnRange") || nbt.getShort("SpawnRange") <= 0) {
                nbt.putShort("SpawnRange", (short) DEFAULT_SPAWN_RANGE);
                needsUpdate = true;
            }
            // Fix negative or out-of-range delay
            short delay = nbt.getShort("Delay");
            if (delay < 0 || delay > 1600) { // Hard sane limits
                nbt.putShort("Delay", (short) DEFAULT_DELAY);
                needsUpdate = true;
            }

            if (needsUpdate) {
                // Recreate the block entity from the fixed NBT
                BlockState state = level.getBlockState(pos);
                // The old block entity is removed before the rebuilt one is set. If loadStatic
                // returns null, nothing takes its place.
                level.removeBlockEntity(pos);
                BlockEntity newBE = BlockEntity.loadStatic(pos, state, nbt, level.registryAccess());
                if (newBE != null) {
                    level.setBlockEntity(newBE);
                    newBE.setChanged();
                }
                // Flag 3 triggers a block update and sends the change to clients.
                level.sendBlockUpdated(pos, state, state, 3);
            }
        } catch (Exception e) {
            CobbleStackerMod.LOGGER.warn("Errore fix spawner a " + pos + ": " + e.getMessage());
        }
    }

    /**
     * Repair the tracked spawners that are in loaded chunks.
     */
    public void repairAllLoadedSpawners(MinecraftServer server) {
        int repaired = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Only keys whose prefix matches this level's dimension id are handled in this level's
            // pass.
            for (Map.Entry<String, Integer> entry : spawnerStacks.entrySet()) {
                String key = entry.getKey();
                String worldId = level.dimension().location().toString();
                if (!key.startsWith(worldId + ":")) continue;

                // For key minecraft:overworld:10:64:-5 in minecraft:overworld, the remainder
                // 10:64:-5 splits into three parts.
                String[] parts = key.substring(worldId.length() + 1).split(":");
                if (parts.length != 3) continue;

                try {
                    BlockPos pos = new BlockPos(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2])
                    );
                    // hasChunk takes chunk coordinates (block >> 4), so positions in unloaded
                    // chunks are skipped. A position whose block is no longer a spawner is skipped
                    // but stays in the map.
                    if (level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) && level.getBlockState(pos).is(Blocks.SPAWNER)) {
                        fixSpawnerProperties(level, pos);
                        // Counts every spawner passed to fixSpawnerProperties, whether or not a
                        // field changed.
                        repaired++;
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        if (repaired > 0 && CobbleStackerMod.getInstance().getConfig().debugSpawnerLoad) {
            CobbleStackerMod.LOGGER.info("[Debug] Task periodico: riparati " + repaired + " spawner");
        }
    }



    /**
     * A missing file leaves the map empty. Stored sizes of 1 or less (or null) are ignored, as in
     * setStackSize. An unreadable file is copied aside, since the next save overwrites it.
     */
    public void loadData() {
        if (!Files.exists(dataFile)) return;
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
            // Gson returns null for an empty file, which leaves the map unchanged.
            Map<String, Integer> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                for (Map.Entry<String, Integer> entry : loaded.entrySet()) {
                    if (entry.getValue() != null && entry.getValue() > 1) {
                        spawnerStacks.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (!spawnerStacks.isEmpty()) {
                CobbleStackerMod.LOGGER.info("[SpawnerData] Caricati " + spawnerStacks.size() + " spawner stackati.");
            }
        } catch (Exception e) {
            CobbleStackerMod.LOGGER.warn("[SpawnerData] Errore caricamento dati: " + e.getMessage());
            try {
                Files.copy(dataFile, dataFile.resolveSibling("cobblestacker_spawners.json.bak"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
        }
    }

    /**
     * Writes the whole map over the file, and an empty map writes {}. Parent directories are
     * created first in case the path does not exist yet.
     */
    public void saveData() {
        try {
            Files.createDirectories(dataFile.getParent());
            try (Writer writer = Files.newBufferedWriter(dataFile)) {
                GSON.toJson(spawnerStacks, writer);
            }
            if (!spawnerStacks.isEmpty()) {
                CobbleStackerMod.LOGGER.info("[SpawnerData] Salvati " + spawnerStacks.size() + " spawner stackati.");
            }
        } catch (IOException e) {
            CobbleStackerMod.LOGGER.error("[SpawnerData] Errore salvataggio dati: " + e.getMessage());
        }
    }

    /**
     * Counts only positions with a stack above 1, since smaller sizes are never stored.
     */
    public int getTrackedCount() {
        return spawnerStacks.size();
    }
}
