// Plain stand-in for Minecraft's ServerLevel: the entities, blocks, block entities and loaded
// chunks of one dimension, its game time, and the spawner ticks in loaded chunks. An unloaded chunk's
// entities leave the level and come back from disk after it loads again.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final Set<ChunkPos> loadedChunks = new LinkedHashSet<>();
    private final Map<ChunkPos, List<Entity>> savedEntities = new HashMap<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    /** Posts EntityJoinLevelEvent and adds the entity unless the event was cancelled. */
    public boolean addFreshEntity(Entity entity) {
        getChunk(new ChunkPos(BlockPos.containing(entity.position())));
        return join(entity, false);
    }

    private boolean join(Entity entity, boolean loadedFromDisk) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity != null && entity.isAlive() ? entity : null;
    }

    public Iterable<Entity> getAllEntities() {
        entities.values().removeIf(entity -> !entity.isAlive());
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        getAllEntities().forEach(entity -> {
            if (entity instanceof ServerPlayer player) players.add(player);
        });
        return players;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Places a block without events, like the setblock command; a spawner gets a new block entity. */
    public void setBlock(BlockPos pos, BlockState state) {
        getChunk(new ChunkPos(pos));
        blocks.put(pos, state);
        removeBlockEntity(pos);
        if (state.is(Blocks.SPAWNER)) setBlockEntity(new SpawnerBlockEntity(pos, state));
    }

    private LevelChunk chunk(ChunkPos pos) {
        return chunks.computeIfAbsent(pos, key -> new LevelChunk(key, new LinkedHashMap<>()));
    }

    private Map<BlockPos, BlockEntity> blockEntitiesAt(BlockPos pos) {
        return chunk(new ChunkPos(pos)).getBlockEntities();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntitiesAt(pos).get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntitiesAt(blockEntity.getBlockPos()).put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntitiesAt(pos).remove(pos);
    }

    /** The game sends the change to the clients that track the block; the stand-in has no clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blocks.put(pos, newState);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(new ChunkPos(chunkX, chunkZ));
    }

    /** Loads the chunk when it is not loaded yet, posting ChunkEvent.Load; its saved entities join later. */
    public LevelChunk getChunk(ChunkPos pos) {
        LevelChunk chunk = chunk(pos);
        if (loadedChunks.add(pos)) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
            List<Entity> saved = savedEntities.remove(pos);
            if (saved != null) server.execute(() -> saved.forEach(entity -> join(entity, true)));
        }
        return chunk;
    }

    /** Saves the chunk's entities (players aside) and takes them out of the level. */
    public void unloadChunk(ChunkPos pos) {
        loadedChunks.remove(pos);
        for (Entity entity : getAllEntities()) {
            if (!(entity instanceof ServerPlayer) && new ChunkPos(BlockPos.containing(entity.position())).equals(pos)) {
                savedEntities.computeIfAbsent(pos, key -> new ArrayList<>()).add(entities.remove(entity.getId()));
            }
        }
    }

    /** One tick: the game time advances and the spawners in loaded chunks tick. */
    public void tick() {
        gameTime++;
        for (ChunkPos pos : new ArrayList<>(loadedChunks)) {
            for (BlockEntity blockEntity : new ArrayList<>(chunks.get(pos).getBlockEntities().values())) {
                if (blockEntity instanceof SpawnerBlockEntity spawner) spawner.getSpawner().serverTick(this, spawner.getBlockPos());
            }
        }
    }
}
