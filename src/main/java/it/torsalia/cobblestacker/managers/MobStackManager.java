/*
 * Keeps a stack count and flag bits per entity id in memory and merges nearby compatible living
 * entities into one surviving stack, showing the count in a custom name. processStacking is meant
 * to be called repeatedly. Each call expires timed bypasses, prunes records every twentieth call,
 * then resumes a round-robin walk over levels and their living entities, handing up to fifty
 * stackable ones to tryStackNearby. tryStackNearby picks candidates through isStackable and
 * canStackWith, moves counts between the two stacks and discards an absorbed entity. updateNametag
 * writes the count into the name, and updateNametagVisibility toggles name visibility by player
 * distance when a visible distance is configured.
 */
package it.torsalia.cobblestacker.managers;

import it.torsalia.cobblestacker.CobbleStackerMod;
import it.torsalia.cobblestacker.config.ModConfig;
import it.torsalia.cobblestacker.utils.EntityUtils;
import it.torsalia.cobblestacker.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

public class MobStackManager {
    private final CobbleStackerMod mod;
    /**
     * Keyed by entity id. Slot 0 is the stack count and slot 1 holds flag bits: 1 removed, 2 name
     * tag, 4 bypass, 8 spawner origin. Records are created by getData, so an id with no record
     * reads as count 1 with no flags.
     */
    private final Map<Integer, int[]> stackData = new ConcurrentHashMap<>(512);
    /**
     * Static, so the formatted type name for each entity type is shared by every instance and
     * survives clear.
     */
    private static final Map<EntityType<?>, String> NAME_CACHE = new ConcurrentHashMap<>(32);
    /**
     * Caches the result of EntityUtils.isCobblemon by runtime class name, so that check runs once
     * per class.
     */
    private final Map<String, Boolean> pokemonClassCache = new ConcurrentHashMap<>(256);
    /**
     * Maps an entity id to the game time at which processBypassRemovals clears its bypass bit and
     * switches off its invulnerability.
     */
    private final Map<Integer, Long> bypassExpiryTicks = new ConcurrentHashMap<>();

    /**
     * Cursor for the round-robin walk in processStacking. It records the level and the position in
     * that level's living-entity list where the next call resumes.
     */
    private int currentWorldIndex = 0;
    private int currentEntityIndex = 0;
    private int cleanupCounter = 0;

    /**
     * processStacking hands at most this many stackable entities to tryStackNearby per call.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * cleanupDeadEntities runs once per this many processStacking calls.
     */
    private static final int CLEANUP_INTERVAL = 20;

    /**
     * isStackable rejects these types before any flag or config check.
     */
    private static final Set<EntityType<?>> UNSTACKABLE_TYPES = Set.of(
            EntityType.PLAYER,
            EntityType.ARMOR_STAND,
            EntityType.ENDER_DRAGON,
            EntityType.WITHER
    );

    public MobStackManager(CobbleStackerMod mod) {
        this.mod = mod;
    }

    private ModConfig config() {
        return mod.getConfig();
    }

    /**
     * Creates the default record (count 1, no flags) on first write. The read accessors use get
     * instead, so reading never adds entries.
     */
    private int[] getData(int entityId) {
        return stackData.computeIfAbsent(entityId, k -> new int[]{1, 0});
    }

    public int getStackAmount(LivingEntity e) {
        int[] d = stackData.get(e.getId());
        // Math.max keeps the reported count at 1 or more, whatever the array holds.
        if (d != null) return Math.max(d[0], 1);
        return 1;
    }

    public void setStackAmount(LivingEntity e, int amount) {
        getData(e.getId())[0] = Math.max(1, amount);
    }

    /**
     * Delta may be negative, and the result is clamped at 1: a count of 5 with delta -7 becomes 1.
     * The record is created if absent.
     */
    public int increaseStackAmount(LivingEntity e, int delta) {
        int[] d = getData(e.getId());
        d[0] = Math.max(1, d[0] + delta);
        return d[0];
    }

    public boolean isRemoved(LivingEntity e) {
        int[] d = stackData.get(e.getId());
        return d != null && (d[1] & 1) != 0;
    }

    /**
     * Uses get rather than getData, so this only changes an existing record; marking an untracked
     * entity leaves nothing behind.
     */
    public void setRemoved(LivingEntity e, boolean removed) {
        int[] d = stackData.get(e.getId());
        if (d != null) d[1] = removed ? d[1] | 1 : d[1] & ~1;
    }

    public boolean hasNameTag(LivingEntity e) {
        int[] d = stackData.get(e.getId());
        return d != null && (d[1] & 2) != 0;
    }

    public void setNameTag(LivingEntity e, boolean hasTag) {
        int[] d = getData(e.getId());
        d[1] = hasTag ? d[1] | 2 : d[1] & ~2;
    }

    public boolean isBypassed(LivingEntity e) {
        int[] d = stackData.get(e.getId());
        return d != null && (d[1] & 4) != 0;
    }

    public void setBypass(LivingEntity e, boolean bypass) {
        int[] d = getData(e.getId());
        d[1] = bypass ? d[1] | 4 : d[1] & ~4;
    }

    public boolean isSpawnerOrigin(LivingEntity e) {
        int[] d = stackData.get(e.getId());
        return d != null && (d[1] & 8) != 0;
    }

    public void setSpawnerOrigin(LivingEntity e, boolean spawnerOrigin) {
        int[] d = getData(e.getId());
        d[1] = spawnerOrigin ? d[1] | 8 : d[1] & ~8;
    }

    /**
     * Drops the count record and any pending bypass expiry for the id. tryStackNearby calls it
     * before discarding an absorbed entity.
     */
    public void removeEntity(LivingEntity e) {
        stackData.remove(e.getId());
        bypassExpiryTicks.remove(e.getId());
    }

    /**
     * Records only the expiry time; the bypass bit itself is set separately through setBypass. For
     * example, time 1000 with delay 40 expires once processBypassRemovals sees time 1040.
     */
    public void scheduleBypassRemoval(LivingEntity entity, long currentWorldTime, int delayTicks) {
        bypassExpiryTicks.put(entity.getId(), currentWorldTime + delayTicks);
    }

    /**
     * Only the id is stored, so each due entry searches every level for the entity. The entry is
     * removed whether or not the entity is found. Removing through the iterator of the
     * ConcurrentHashMap view is permitted during the walk.
     */
    public void processBypassRemovals(long currentWorldTime, MinecraftServer server) {
        if (bypassExpiryTicks.isEmpty()) return;

        Iterator<Map.Entry<Integer, Long>> iterator = bypassExpiryTicks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            if (currentWorldTime >= entry.getValue()) {
                int entityId = entry.getKey();

                int[] data = stackData.get(entityId);
                if (data != null) {
                    data[1] &= ~4;
                }

                for (ServerLevel level : server.getAllLevels()) {
                    Entity entity = level.getEntity(entityId);
                    if (entity instanceof LivingEntity le) {
                        le.setInvulnerable(false);
                        break;
                    }
                }

                iterator.remove();
            }
        }
    }

    /**
     * Null gives false without caching. Otherwise the first answer for a class is reused for every
     * later entity of that class until clear or clearCaches empties the cache.
     */
    public boolean isCobblemonEntity(Entity e) {
        if (e == null) return false;
        String className = e.getClass().getName();
        Boolean cached = pokemonClassCache.get(className);
        if (cached != null) return cached;

        boolean isPokemon = EntityUtils.isCobblemon(e);
        pokemonClassCache.put(className, isPokemon);
        return isPokemon;
    }

    /**
     * Checks run in order: type, liveness, removed or bypass bits, global switch, class check,
     * spawner-only mode, type blacklist, then dimension blacklist. The blacklists are matched
     * against registry ids such as minecraft:zombie and dimension ids such as minecraft:overworld.
     */
    public boolean isStackable(Entity e) {
        if (!(e instanceof LivingEntity le)) return false;

        if (UNSTACKABLE_TYPES.contains(e.getType())) return false;

        if (!e.isAlive()) return false;

        if (isRemoved(le) || isBypassed(le)) return false;

        if (!config().isMobStackingEnabled()) return false;

        if (isCobblemonEntity(e)) return false;

        // In spawner-only mode, only entities marked through setSpawnerOrigin can stack.
        if (config().isMobOnlySpawnerStack() && !isSpawnerOrigin(le)) return false;

        String typeId = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
        if (config().getMobBlacklist().contains(typeId)) return false;

        if (e.level() instanceof ServerLevel sl) {
            String worldName = sl.dimension().location().toString();
            if (config().getMobWorldBlacklist().contains(worldName)) return false;
        }

        return true;
    }

    /**
     * Both entities must share a type and pass isStackable. The type-specific checks then require
     * matching state: baby age, tameness, slime size, charged creeper, sheep colour and shearing,
     * villager profession, wolf anger time, and cat, horse or rabbit variant. The surviving entity
     * stands for the whole stack, so a mismatch would be lost on merge.
     */
    public boolean canStackWith(LivingEntity a, LivingEntity b) {
        if (a.getId() == b.getId()) return false;
        if (a.getType() != b.getType()) return false;
        if (!isStackable(a) || !isStackable(b)) return false;
        if (config().isMobNametagPreventStack() && (hasNameTag(a) || hasNameTag(b))) return false;

        if (a instanceof AgeableMob pa && b instanceof AgeableMob pb) {
            if (pa.isBaby() != pb.isBaby()) return false;
        }

        if (a instanceof TamableAnimal ta && b instanceof TamableAnimal tb) {
            if (ta.isTame() != tb.isTame()) return false;
            // The owner is compared only when both are tame, and Objects.equals accepts null
            // UUIDs. Untamed animals stack regardless of owner.
            if (ta.isTame() && !Objects.equals(ta.getOwnerUUID(), tb.getOwnerUUID())) return false;
        }

        if (a instanceof Slime sa && b instanceof Slime sb) {
            if (sa.getSize() != sb.getSize()) return false;
        }

        if (a instanceof Creeper ca && b instanceof Creeper cb) {
            if (ca.isPowered() != cb.isPowered()) return false;
        }

        if (a instanceof Sheep sheepA && b instanceof Sheep sheepB) {
            if (sheepA.getColor() != sheepB.getColor() || sheepA.isSheared() != sheepB.isSheared()) return false;
        }

        if (a instanceof Villager va && b instanceof Villager vb) {
            if (va.getVillagerData().getProfession() != vb.getVillagerData().getProfession()) return false;
        }

        if (a instanceof Wolf wa && b instanceof Wolf wb) {
            if (wa.getRemainingPersistentAngerTime() != wb.getRemainingPersistentAngerTime()) return false;
        }

        if (a instanceof Cat catA && b instanceof Cat catB) {
            if (!catA.getVariant().equals(catB.getVariant())) {
                return false;
            }
        }

        if (a instanceof Horse ha && b instanceof Horse hb) {
            if (!ha.getVariant().equals(hb.getVariant())) {
                return false;
            }
        }

        if (a instanceof Rabbit ra && b instanceof Rabbit rb) {
            if (!ra.getVariant().equals(rb.getVariant())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges the entity into the nearby compatible stack with the largest amount below the limit and
     * returns the surviving stack. If both stacks together exceed the limit, the other stack is
     * filled to the limit and the remainder stays on this entity. With limit 100, current 30 and
     * best 80, best becomes 100 and this entity keeps 10.
     */
    public Optional<LivingEntity> tryStackNearby(LivingEntity entity) {
        if (!isStackable(entity)) return Optional.empty();

        int radius = config().getMobStackRadius();
        int limit = config().getMobMaxStackSize();
        int current = getStackAmount(entity);
        // With no radius or an already full stack, only the name is refreshed and nothing merges.
        if (radius <= 0 || current >= limit) {
            updateNametag(entity);
            return Optional.empty();
        }

        AABB box = entity.getBoundingBox().inflate(radius);
        EntityType<?> type = entity.getType();

        // The neighbour query needs a server level. Any other level returns without refreshing the
        // name.
        if (!(entity.level() instanceof ServerLevel serverLevel)) return Optional.empty();

        LivingEntity best = null;
        int bestAmt = 0;

        // The predicate pre-filters by type and liveness. canStackWith then applies the full
        // rules, which also drop the entity itself by id.
        for (LivingEntity other : serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.getType() == type && e.isAlive())) {

            if (!canStackWith(entity, other)) continue;

            int amt = getStackAmount(other);
            // Full stacks have no room and are skipped. Strict comparison, so on equal amounts the
            // first candidate found is kept.
            if (amt < limit && amt > bestAmt) {
                bestAmt = amt;
                best = other;
            }
        }

        if (best == null) {
            updateNametag(entity);
            return Optional.empty();
        }

        // Example: limit 100, current 30 and best 50 give a total of 80. best becomes 80, and this
        // entity loses its record and is discarded.
        int total = current + bestAmt;
        if (total <= limit) {
            setStackAmount(best, total);
            updateNametag(best);
            // The record is removed before discard so no count stays behind under the old id.
            removeEntity(entity);
            entity.discard();
            return Optional.of(best);
        } else if (bestAmt < limit) {
            setStackAmount(best, limit);
            // The remainder is positive here because total exceeds limit.
            setStackAmount(entity, total - limit);
            updateNametag(best);
            updateNametag(entity);
            return Optional.of(best);
        }

        updateNametag(entity);
        return Optional.empty();
    }

    public void processStacking(MinecraftServer server) {
        if (!config().isMobStackingEnabled()) return;

        // Bypass expiry uses the overworld's game time as its clock, so scheduleBypassRemoval
        // times are compared against that clock.
        long worldTime = server.overworld().getGameTime();
        processBypassRemovals(worldTime, server);

        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupDeadEntities(server);
        }

        // Levels are collected fresh on every call. If fewer levels exist than the cursor expects,
        // the cursor restarts at the first level.
        List<ServerLevel> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);
        if (levels.isEmpty()) return;

        if (currentWorldIndex >= levels.size()) {
            currentWorldIndex = 0;
            currentEntityIndex = 0;
        }

        int processed = 0;
        while (processed < BATCH_SIZE && currentWorldIndex < levels.size()) {
            ServerLevel level = levels.get(currentWorldIndex);
            String worldName = level.dimension().location().toString();

            // A blacklisted level is skipped whole and costs nothing from the batch.
            if (config().getMobWorldBlacklist().contains(worldName)) {
                currentWorldIndex++;
                currentEntityIndex = 0;
                continue;
            }

            // The living-entity list is rebuilt on each call and currentEntityIndex indexes into
            // it. Positions can therefore shift between calls as entities appear or leave.
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);

            List<LivingEntity> entities = new ArrayList<>();
            for (Entity ent : snapshot) {
                if (ent instanceof LivingEntity le && le.isAlive()) {
                    entities.add(le);
                }
            }

            if (currentEntityIndex >= entities.size()) {
                currentWorldIndex++;
                currentEntityIndex = 0;
                continue;
            }

            // Only entities passing isStackable count against the batch, so one call may scan far
            // more than fifty. With 120 stackable entities in one level, calls handle 50, then 50,
            // then the last 20, and that third call spends its remaining 30 in the next level.
            while (currentEntityIndex < entities.size() && processed < BATCH_SIZE) {
                LivingEntity e = entities.get(currentEntityIndex++);
                if (isStackable(e)) {
                    tryStackNearby(e);
                    processed++;
                }
            }

            if (currentEntityIndex >= entities.size()) {
                currentWorldIndex++;
                currentEntityIndex = 0;
            }
        }

        // After the last level, the next call starts again from the first.
        if (currentWorldIndex >= levels.size()) {
            currentWorldIndex = 0;
            currentEntityIndex = 0;
        }
    }

    /**
     * Keeps records only for ids of living entities returned by some level's getAllEntities at
     * that moment; every other id loses its count and flags. Pending bypass expiries are left
     * alone and end in processBypassRemovals.
     */
    private void cleanupDeadEntities(MinecraftServer server) {
        Set<Integer> valid = new HashSet<>(stackData.size());
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof LivingEntity) {
                    valid.add(e.getId());
                }
            }
        }
        stackData.keySet().retainAll(valid);
    }

    /**
     * A stack of 1 clears the custom name entirely. A mob marked by a name tag keeps the name it
     * was given. With a positive visible distance, visibility is left to updateNametagVisibility.
     */
    public void updateNametag(LivingEntity e) {
        if (!config().isMobNametagEnabled()) return;
        if (!e.isAlive() || hasNameTag(e)) return;

        int amt = getStackAmount(e);
        if (amt > 1) {
            // Replaces {amount} and {type} in the configured format. A format of "{amount}x
            // {type}" with 12 mobs gives "12x" followed by the cached type name, which
            // TextUtils.colorize then turns into the name component.
            String typeName = NAME_CACHE.computeIfAbsent(e.getType(), type -> CobbleStackerMod.formatEntityTypeName(type));
            String nameStr = config().getMobNametagFormat().replace("{amount}", String.valueOf(amt)).replace("{type}", typeName);
            e.setCustomName(TextUtils.colorize(nameStr));

            if (config().getMobNametagVisibleDistance() <= 0) {
                e.setCustomNameVisible(true);
            }
        } else {
            e.setCustomName(null);
            e.setCustomNameVisible(false);
        }
    }

    public void updateNametagVisibility(MinecraftServer server) {
        int dist = config().getMobNametagVisibleDistance();
        if (dist <= 0) return;

        // Squared distances avoid square roots. With distance 10, a player 9 blocks away (81 ≤
        // 100) makes the name visible.
        double distSq = (double) dist * dist;

        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> players = level.players();
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof LivingEntity le) {
                    int[] d = stackData.get(le.getId());
                    // Only stacks above 1 that already carry a custom name are touched. Only
                    // players in the same level are checked, and the setter runs only when
                    // visibility changes.
                    if (d != null && d[0] > 1 && le.getCustomName() != null) {
                        boolean shouldBeVisible = false;
                        for (ServerPlayer player : players) {
                            if (player.distanceToSqr(le) <= distSq) {
                                shouldBeVisible = true;
                                break;
                            }
                        }
                        if (le.isCustomNameVisible() != shouldBeVisible) {
                            le.setCustomNameVisible(shouldBeVisible);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums counts over entities passing isStackable, so bypassed or blacklisted stacks are left
     * out. When stacking is disabled in config, this and getStackedMobCount both return 0.
     */
    public int getTotalStackedMobs(MinecraftServer server) {
        int c = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof LivingEntity le && isStackable(e)) {
                    c += getStackAmount(le);
                }
            }
        }
        return c;
    }

    /**
     * Counts stack entities, not the mobs they represent.
     */
    public int getStackedMobCount(MinecraftServer server) {
        int c = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof LivingEntity && isStackable(e)) {
                    c++;
                }
            }
        }
        return c;
    }

    /**
     * Drops counts, flags, the class cache and pending expiries; NAME_CACHE is kept.
     */
    public void clear() {
        stackData.clear();
        pokemonClassCache.clear();
        bypassExpiryTicks.clear();
    }

    /**
     * Keeps counts and flags but drops pending bypass expiries. Entities already bypassed keep bit
     * 4 until setBypass clears it.
     */
    public void clearCaches() {
        pokemonClassCache.clear();
        bypassExpiryTicks.clear();
        EntityUtils.clearCaches();
    }

    /**
     * Aliases for getStackAmount and setStackAmount with the same clamping.
     */
    public int getStackSize(LivingEntity e) {
        return getStackAmount(e);
    }

    public void setStackSize(LivingEntity e, int s) {
        setStackAmount(e, s);
    }
}
