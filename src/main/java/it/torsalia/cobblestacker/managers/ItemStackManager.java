/*
 * Keeps, per item entity id, a record of logical amount and first-seen time so one ItemEntity can
 * stand for more units than its ItemStack holds, with the visible count clamped to the item's max
 * stack size. tryStackNearby and mergeItems move amounts between compatible entities, discard
 * emptied ones and refresh the nametag built from the configured format. processStacking prunes
 * records of entities no longer present in any level and runs the timed auto clear, while
 * forceClear removes without the age check. giveItemStack hands the logical amount to an inventory
 * in max-size chunks.
 */
package it.torsalia.cobblestacker.managers;

import it.torsalia.cobblestacker.CobbleStackerMod;
import it.torsalia.cobblestacker.config.ModConfig;
import it.torsalia.cobblestacker.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/* Tracks the stacked amount of each item entity (amount, spawn time),
merges nearby items, keeps their nametags up to date and handles auto clear.
 */
public class ItemStackManager {

    private final CobbleStackerMod mod;
    /**
     * Keyed by entity id; slot 0 is the logical amount, slot 1 the first-seen time in
     * milliseconds.
     */
    private final Map<Integer, long[]> itemData = new ConcurrentHashMap<>(256);
    /**
     * Static display-name cache per Item, filled on first use by updateNametag.
     */
    private static final Map<Item, String> ITEM_NAMES = new ConcurrentHashMap<>(64);

    public ItemStackManager(CobbleStackerMod mod) {
        this.mod = mod;
    }

    private ModConfig config() {
        return mod.getConfig();
    }

    /**
     * A missing record is created with amount 1 and the current time, so the stored time is when
     * this manager first touched the entity, not its real spawn.
     */
    private long[] getData(int entityId) {
        return itemData.computeIfAbsent(entityId, k -> new long[]{1, System.currentTimeMillis()});
    }

    /**
     * With a record the amount is floored at 1; without one the visible ItemStack count is
     * reported, so untracked items still count correctly.
     */
    public int getStackAmount(ItemEntity item) {
        long[] d = itemData.get(item.getId());
        if (d != null) return (int) Math.max(d[0], 1);
        return item.getItem().getCount();
    }

    /**
     * For example amount 200 on an item whose max stack size is 64 stores 200 and shows 64; the
     * modified stack is passed back through setItem after the in-place change.
     */
    public void setStackAmount(ItemEntity item, int amount) {
        long[] d = getData(item.getId());
        d[0] = Math.max(1, amount);
        ItemStack stack = item.getItem();
        int visual = Math.min(amount, stack.getMaxStackSize());
        if (stack.getCount() != visual) {
            stack.setCount(Math.max(1, visual));
            item.setItem(stack);
        }
    }

    /**
     * Delta may be negative; the sum is floored at 1, so 5 with delta -10 leaves 1.
     */
    public int increaseStackAmount(ItemEntity item, int delta) {
        long[] d = getData(item.getId());
        int newAmt = (int) (d[0] + delta);
        if (newAmt < 1) newAmt = 1;
        d[0] = newAmt;
        ItemStack stack = item.getItem();
        int visual = Math.min(newAmt, stack.getMaxStackSize());
        if (stack.getCount() != visual) {
            stack.setCount(Math.max(1, visual));
            item.setItem(stack);
        }
        return newAmt;
    }

    /**
     * Untracked entities report the current time, which makes their age zero for auto clear.
     */
    public long getSpawnTime(ItemEntity item) {
        long[] d = itemData.get(item.getId());
        if (d != null) return d[1];
        return System.currentTimeMillis();
    }

    /**
     * True only for an existing record with amount zero or less; the setters above floor at 1, so
     * such a record comes from initializeItem on an empty stack or spawnItemWithAmount with amount
     * zero or less.
     */
    public boolean isRemoved(ItemEntity item) {
        long[] d = itemData.get(item.getId());
        return d != null && d[0] <= 0;
    }

    public void removeItem(ItemEntity item) {
        itemData.remove(item.getId());
    }

    /**
     * Replaces the amount with the visible count and keeps the first-seen time if a record already
     * existed.
     */
    public void initializeItem(ItemEntity item) {
        long[] d = getData(item.getId());
        d[0] = item.getItem().getCount();
    }


    public boolean isStackable(ItemEntity item) {
        if (!item.isAlive()) return false;
        if (isRemoved(item)) return false;

        ItemStack stack = item.getItem();
        if (stack.isEmpty()) return false;

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // A substring test, so every shulker box id is rejected, not one exact id.
        if (itemId.contains("shulker_box")) return false;
        if (config().getItemBlacklist().contains(itemId)) return false;
        // The dimension blacklist is checked only for server levels.
        if (item.level() instanceof ServerLevel sl) {
            String worldName = sl.dimension().location().toString();
            if (config().getItemWorldBlacklist().contains(worldName)) return false;
        }

        return true;
    }

    /**
     * Requires two distinct entities that both pass isStackable and hold the same item with the
     * same data components, so for example differently enchanted items stay apart.
     */
    public boolean canStackWith(ItemEntity a, ItemEntity b) {
        if (a.getId() == b.getId()) return false;
        if (!(isStackable(a) && isStackable(b))) return false;

        ItemStack sa = a.getItem();
        ItemStack sb = b.getItem();

        if (!ItemStack.isSameItemSameComponents(sa, sb)) return false;
        return true;
    }

    /**
     * Pulls neighbours into this item and always returns an empty Optional. With limit 1024,
     * current 1000 and a neighbour of 50, the total 1050 exceeds the limit, so 24 move over, this
     * item becomes 1024, the neighbour keeps 26 and the loop stops.
     */
    public Optional<ItemEntity> tryStackNearby(ItemEntity item) {
        if (!isStackable(item)) return Optional.empty();
        if (isRemoved(item)) return Optional.empty();

        int radius = config().getItemStackRadius();
        int limit = config().getItemMaxStackSize();
        int current = getStackAmount(item);
        // Nothing to gather when merging is off or the stack is already full; only the nametag is
        // refreshed.
        if (radius <= 0 || current >= limit) {
            updateNametag(item);
            return Optional.empty();
        }

        if (!(item.level() instanceof ServerLevel serverLevel)) {
            return Optional.empty();
        }
        AABB box = item.getBoundingBox().inflate(radius);
        Item itemType = item.getItem().getItem();

        for (ItemEntity other : serverLevel.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive())) {
            if (other.getId() == item.getId()) continue;
            if (isRemoved(other)) continue;
            // Cheap Item identity test before the fuller component comparison in canStackWith.
            if (other.getItem().getItem() != itemType) continue;
            if (!canStackWith(item, other)) continue;

            int otherAmt = getStackAmount(other);
            int total = current + otherAmt;

            if (total <= limit) {
                current = total;
                setStackAmount(item, current);
                // The record is dropped before discard so a later entity reusing the id does not
                // inherit the amount.
                removeItem(other);
                other.discard();
            } else {
                int transfer = limit - current;
                if (transfer > 0) {
                    current = limit;
                    setStackAmount(item, limit);
                    setStackAmount(other, otherAmt - transfer);
                    updateNametag(other);
                }
            }

            if (current >= limit) break;
        }

        updateNametag(item);
        return Optional.empty();
    }

    /**
     * Merges into source. With limit 1024, 900 plus 300 leaves source at 1024 and target at 176; a
     * total within the limit discards target.
     */
    public void mergeItems(ItemEntity source, ItemEntity target) {
        if (source == null || target == null) return;
        if (!source.isAlive() || !target.isAlive()) return;
        if (isRemoved(source) || isRemoved(target)) return;
        if (!canStackWith(source, target)) return;

        int sourceAmt = getStackAmount(source);
        int targetAmt = getStackAmount(target);
        int limit = config().getItemMaxStackSize();
        int total = sourceAmt + targetAmt;

        if (total <= limit) {
            setStackAmount(source, total);
            updateNametag(source);
            removeItem(target);
            target.discard();
        } else {
            setStackAmount(source, limit);
            setStackAmount(target, total - limit);
            updateNametag(source);
            updateNametag(target);
        }
    }

    /**
     * Amounts above 1 get a name from the format with {amount} and {type} filled in; an amount of
     * 1 clears the name.
     */
    public void updateNametag(ItemEntity item) {
        if (!config().isItemNametagEnabled()) return;
        if (!item.isAlive()) return;
        int amt = getStackAmount(item);
        if (amt > 1) {
            // The type name comes from the registry path without namespace, split on underscores
            // and capitalised, so netherite_ingot becomes Netherite Ingot.
            String typeName = ITEM_NAMES.computeIfAbsent(item.getItem().getItem(), i -> {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(i);
                StringBuilder sb = new StringBuilder();
                for (String part : id.getPath().split("_")) {
                    if (!part.isEmpty()) {
                        sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
                    }
                }
                return sb.toString().trim();
            });
            String nameStr = config().getItemNametagFormat()
                    .replace("{amount}", String.valueOf(amt))
                    .replace("{type}", typeName);
            item.setCustomName(TextUtils.colorize(nameStr));
            item.setCustomNameVisible(config().isItemNametagAlwaysVisible());
        } else {
            item.setCustomName(null);
            item.setCustomNameVisible(false);
        }
    }

    /**
     * Only named, and so stacked, items are checked; a tag is shown if any player in the same
     * level is within the radius. Radius 5 gives 25, that is within 5 blocks.
     */
    public void updateNametagVisibility(MinecraftServer server) {
        if (config().isItemNametagAlwaysVisible()) return;

        // Nametags visible inside the stack radius (configurable)
        double distSq = config().getItemStackRadius() * config().getItemStackRadius();

        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> players = level.players();
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);

            for (Entity e : snapshot) {
                if (e instanceof ItemEntity item) {
                    if (item.getCustomName() == null) continue;

                    // check the visibility
                    boolean shouldBeVisible = false;
                    for (ServerPlayer player : players) {
                        if (player.distanceToSqr(item) <= distSq) {
                            shouldBeVisible = true;
                            break;
                        }
                    }

                    // Written only on a change, so unchanged tags are left alone.
                    if (item.isCustomNameVisible() != shouldBeVisible) {
                        item.setCustomNameVisible(shouldBeVisible);
                    }
                }
            }
        }
    }

    /**
     * Does no merging itself: it prunes records of vanished item entities, then runs auto clear
     * when enabled.
     */
    public void processStacking(MinecraftServer server) {
        Set<Integer> valid = new HashSet<>(itemData.size() + 50);
        for (ServerLevel level : server.getAllLevels()){
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof ItemEntity) valid.add(e.getId());
            }
        }
        itemData.keySet().retainAll(valid); // drop records of item entities that no longer exist

        if(config().isAutoClearEnabled()){
            processAutoClear(server);
        }
    }

    /**
     * An entity is cleared when not marked removed, its amount is at least the minimum, its id is
     * not whitelisted and it was first tracked at least the configured time ago. Untracked
     * entities always look zero milliseconds old here, so they are never cleared by this pass.
     */
    private void processAutoClear(MinecraftServer server){
        long now = System.currentTimeMillis();
        long clearMs = config().getAutoClearTime() * 1000L;
        int minStack = config().getAutoClearMinStack();
        Set<String> whitelist = config().getAutoClearWhitelist();
        int removed = 0;
        int items = 0;

        // Matches are collected first and discarded only after every level has been scanned.
        List<ItemEntity> toRemove = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (!(e instanceof ItemEntity item)) continue;
                if (isRemoved(item)) continue;

                int stack = getStackAmount(item);
                if (stack < minStack) continue;
                String itemId = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString();
                if (whitelist.contains(itemId)) continue;
                if (now - getSpawnTime(item) < clearMs) continue;

                items += stack;
                toRemove.add(item);
                removed++;
            }
        }

        for (ItemEntity item : toRemove) {
            removeItem(item);
            item.discard();
        }

        if (removed > 0) {
            CobbleStackerMod.LOGGER.info("AutoClear: " + removed + " stack (" + items + " items)");
        }
    }

    /**
     * Applies the same filters as auto clear except age, and returns {stacks removed, units
     * removed}.
     */
    public int[] forceClear(MinecraftServer server) {
        int stacks = 0;
        int items = 0;
        int minStack = config().getAutoClearMinStack();
        Set<String> whitelist = config().getAutoClearWhitelist();

        List<ItemEntity> toRemove = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (!(e instanceof ItemEntity item)) continue;
                if (isRemoved(item)) continue;

                int stack = getStackAmount(item);
                if (stack < minStack) continue;
                String itemId = BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString();
                if (whitelist.contains(itemId)) continue;

                items += stack;
                toRemove.add(item);
                stacks++;
            }
        }

        for (ItemEntity item : toRemove) {
            removeItem(item);
            item.discard();
        }
        return new int[]{stacks, items};
    }

    /**
     * Inserts the logical amount in chunks of the max stack size; inv.add shrinks each chunk by
     * what it placed. With 150 units, max 64 and room for 100, the first 64 go in, then 36 of the
     * next 64, the loop stops and 50 stay on the ground.
     */
    public int giveItemStack(ItemEntity item, Inventory inv) {
        int stackAmount = getStackAmount(item);
        ItemStack baseStack = item.getItem().copy();
        int maxStack = baseStack.getMaxStackSize();
        int given = 0;

        while (stackAmount > 0) {
            int toGive = Math.min(stackAmount, maxStack);
            ItemStack toInsert = baseStack.copy();
            toInsert.setCount(toGive);

            boolean fullyInserted = inv.add(toInsert);
            int actuallyInserted = toGive - toInsert.getCount();
            if (actuallyInserted > 0) {
                given += actuallyInserted;
                stackAmount -= actuallyInserted;
            }
            // Stops at the first partial insert so a full inventory cannot loop forever.
            if (!fullyInserted) break;
        }

        // The entity is discarded only once everything was handed over; otherwise it keeps the
        // remainder and its nametag is refreshed.
        if (stackAmount <= 0) {
            removeItem(item);
            item.discard();
        } else {
            setStackAmount(item, stackAmount);
            updateNametag(item);
        }
        return given;
    }

    public ItemEntity spawnItemWithAmount(ServerLevel level, Vec3 pos, ItemStack stack, int amount){
        // Spawn a stack with a specific position and amount
        ItemStack toSpawn = stack.copy();
        toSpawn.setCount(Math.min(amount, stack.getMaxStackSize()));
        ItemEntity itemEntity = new ItemEntity(level, pos.x, pos.y, pos.z, toSpawn);
        // The record is stored with the full amount before the entity joins the level, so the
        // first nametag already shows it.
        itemData.put(itemEntity.getId(), new long[]{amount, System.currentTimeMillis()});
        level.addFreshEntity(itemEntity);
        updateNametag(itemEntity);
        return itemEntity;
    }

    /**
     * Sums logical amounts over all item entities, tracked or not.
     */
    public int getTotalStackedItems(MinecraftServer server) {
        int c = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof ItemEntity item) c += getStackAmount(item);
            }
        }
        return c;
    }

    /**
     * Counts item entities, not units.
     */
    public int getStackedItemCount(MinecraftServer server) {
        int c = 0;
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> snapshot = new ArrayList<>();
            level.getAllEntities().forEach(snapshot::add);
            for (Entity e : snapshot) {
                if (e instanceof ItemEntity) c++;
            }
        }
        return c;
    }

    /**
     * After this every entity falls back to its visible stack count and a first-seen time set anew
     * when next touched.
     */
    public void clear() {
        itemData.clear();
    }
}
