// Plain stand-in for Minecraft's BaseSpawner: vanilla's spawner tick in short, with the values it
// saves. The loader injects mixin handlers into serverTick at HEAD and RETURN.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class BaseSpawner {
    /** Injected handlers of serverTick by injection point; each gets the method's arguments and a CallbackInfo. */
    public static final Map<String, List<Consumer<Object[]>>> SERVER_TICK_INJECTIONS = new HashMap<>();

    private final Random random = new Random();
    private EntityType<?> entityType;
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;

    public void setEntityId(EntityType<?> type) {
        entityType = type;
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        Object[] args = {level, pos, new CallbackInfo("serverTick", false)};
        inject("HEAD", args);
        tick(level, pos);
        inject("RETURN", args);
        inject("TAIL", args);
    }

    private static void inject(String at, Object[] args) {
        SERVER_TICK_INJECTIONS.getOrDefault(at, List.of()).forEach(handler -> handler.accept(args));
    }

    private void tick(ServerLevel level, BlockPos pos) {
        Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        double range = (double) requiredPlayerRange * requiredPlayerRange;
        // Counts any player in range; Minecraft counts only living players that are not
        // spectators.
        if (level.players().stream().noneMatch(p -> p.position().distanceToSqr(center) < range)) return;
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        if (entityType == null) {
            delay();
            return;
        }
        AABB near = new AABB(pos).inflate(spawnRange);
        for (int i = 0; i < spawnCount; i++) {
            if (level.getEntitiesOfClass(Entity.class, near, e -> e.getType() == entityType).size() >= maxNearbyEntities) break;
            // Places each entity without Minecraft's collision and spawn-rule checks, which skip a
            // spot that fails them.
            Entity entity = entityType.create(level);
            if (entity == null) break;
            entity.setPos(center.x + (random.nextDouble() - random.nextDouble()) * spawnRange,
                    pos.getY() + random.nextInt(3) - 1,
                    center.z + (random.nextDouble() - random.nextDouble()) * spawnRange);
            level.addFreshEntity(entity);
        }
        delay();
    }

    private void delay() {
        spawnDelay = maxSpawnDelay <= minSpawnDelay ? minSpawnDelay : minSpawnDelay + random.nextInt(maxSpawnDelay - minSpawnDelay);
    }

    public void save(CompoundTag tag) {
        tag.putShort("Delay", (short) spawnDelay);
        tag.putShort("MinSpawnDelay", (short) minSpawnDelay);
        tag.putShort("MaxSpawnDelay", (short) maxSpawnDelay);
        tag.putShort("SpawnCount", (short) spawnCount);
        tag.putShort("MaxNearbyEntities", (short) maxNearbyEntities);
        tag.putShort("RequiredPlayerRange", (short) requiredPlayerRange);
        tag.putShort("SpawnRange", (short) spawnRange);
        CompoundTag spawnData = new CompoundTag();
        if (entityType != null) {
            CompoundTag entity = new CompoundTag();
            entity.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString());
            spawnData.put("entity", entity);
        }
        tag.put("SpawnData", spawnData);
    }

    public void load(CompoundTag tag) {
        spawnDelay = tag.getShort("Delay");
        // Missing keys load as 0 here; Minecraft keeps the current delays, count, nearby limit and
        // ranges when those keys are absent.
        minSpawnDelay = tag.getShort("MinSpawnDelay");
        maxSpawnDelay = tag.getShort("MaxSpawnDelay");
        spawnCount = tag.getShort("SpawnCount");
        maxNearbyEntities = tag.getShort("MaxNearbyEntities");
        requiredPlayerRange = tag.getShort("RequiredPlayerRange");
        spawnRange = tag.getShort("SpawnRange");
        entityType = EntityType.byString(tag.getCompound("SpawnData").getCompound("entity").getString("id")).orElse(null);
    }
}
