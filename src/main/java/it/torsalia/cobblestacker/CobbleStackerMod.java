/*
 * Mod entry point that stacks mobs, dropped items and spawners on a NeoForge server. The
 * constructor loads the config and registers this object on the game event bus, but the three
 * managers only exist after the server has started, so every handler checks them for null first.
 * The post-tick handler runs mob and item merging, nametag refreshes, spawner repair and spawner
 * saving on tick counters. Mob deaths either respawn a copy holding one fewer mob, or record the
 * stack size in deathContexts so the drop and experience handlers can multiply their output.
 * Spawner stacks are shown by invisible armor-stand holograms found through a position tag.
 */
package it.torsalia.cobblestacker;

import it.torsalia.cobblestacker.commands.CobbleStackerCommand;
import it.torsalia.cobblestacker.config.ModConfig;
import it.torsalia.cobblestacker.managers.ItemStackManager;
import it.torsalia.cobblestacker.managers.MobStackManager;
import it.torsalia.cobblestacker.managers.SpawnerDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("cobblestacker")
public class CobbleStackerMod {

    public static final String MOD_ID = "cobblestacker";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Set by the constructor and returned by getInstance; null until the loader has built this
     * class.
     */
    private static CobbleStackerMod instance;

    // Managers
    private ModConfig config;
    /**
     * These three managers stay null until onServerStarted creates them, which is why most
     * handlers return early when one is missing.
     */
    private MobStackManager mobStackManager;
    private ItemStackManager itemStackManager;
    private SpawnerDataManager spawnerDataManager;
    /**
     * Read once in the constructor from the loaded mod list and never updated afterwards.
     */
    private boolean cobblemonPresent;

    /**
     * Captured at server start; onServerTick does nothing while this is null.
     */
    private MinecraftServer server;

    // Timer
    private int mobStackTick = 0;
    /**
     * Each counter here, like mobStackTick, counts post-tick events since its task last ran and is
     * reset to zero when it reaches its threshold. A counter only advances while its feature is
     * enabled.
     */
    private int itemStackTick = 0;
    private int spawnerRepairTick = 0;
    private int spawnerSaveTick = 0;
    private int nametagVisibilityTick = 0;
    private int itemNametagVisibilityTick = 0;

    // === ThreadLocal per contesto spawner ===
    private static final ThreadLocal<BlockPos> ACTIVE_SPAWNER_POS = new ThreadLocal<>();
    /**
     * Holds the world of the spawner that is currently spawning on this thread, alongside
     * ACTIVE_SPAWNER_POS; onEntityJoinLevel reads both to recognise spawner-made mobs.
     */
    private static final ThreadLocal<ServerLevel> ACTIVE_SPAWNER_WORLD = new ThreadLocal<>();

    /**
     * Callers set this before a spawner spawns and must clear it afterwards. While it is set,
     * every living entity joining a level on this thread is treated as spawned by that spawner.
     * The values are per thread, so spawns on other threads do not see them.
     */
    public static void setActiveSpawnerContext(ServerLevel level, BlockPos pos) {
        // An immutable copy is stored so a caller that later moves a mutable position object does
        // not shift the stored spawner position.
        ACTIVE_SPAWNER_POS.set(pos.immutable());
        ACTIVE_SPAWNER_WORLD.set(level);
    }

    /**
     * remove drops this thread's entry entirely, so getActiveSpawnerPos returns null again and the
     * spawner branch of onEntityJoinLevel stops at its null check.
     */
    public static void clearActiveSpawnerContext() {
        ACTIVE_SPAWNER_POS.remove();
        ACTIVE_SPAWNER_WORLD.remove();
    }

    public static BlockPos getActiveSpawnerPos() {
        return ACTIVE_SPAWNER_POS.get();
    }

    public static ServerLevel getActiveSpawnerWorld() {
        return ACTIVE_SPAWNER_WORLD.get();
    }

    // === Death context map ===
    private static final Map<Integer, int[]> deathContexts = new ConcurrentHashMap<>(); // entityId -> [stackAmount]

    public CobbleStackerMod(IEventBus modEventBus) {
        instance = this;

        // Check Cobblemon
        cobblemonPresent = ModList.get().isLoaded("cobblemon");
        // When Cobblemon is loaded, the handlers pass entities through isCobblemonEntity and leave
        // those entities out of stacking.
        if (cobblemonPresent) {
            LOGGER.info("Cobblemon rilevato! I Pokemon verranno ignorati dallo stacking.");
        }

        // Carica config
        config = ModConfig.load();

        // Registra eventi NeoForge
        NeoForge.EVENT_BUS.register(this);

        LOGGER.info("CobbleStacker NeoForge inizializzato!");
        // These lines log the toggles as read at construction; a later reload changes the config
        // without logging them again.
        LOGGER.info("Mob stacking: {}", config.isMobStackingEnabled() ? "ON" : "OFF");
        LOGGER.info("Item stacking: {}", config.isItemStackingEnabled() ? "ON" : "OFF");
        LOGGER.info("Spawner stacking: {}", config.isSpawnerStackingEnabled() ? "ON" : "OFF");
    }

    // === Ciclo di vita del server ===

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // A new manager set is built on every server start, so no stacking state is carried over
        // from an earlier session in the same process.
        this.server = event.getServer();
        this.mobStackManager = new MobStackManager(this);
        this.itemStackManager = new ItemStackManager(this);
        this.spawnerDataManager = new SpawnerDataManager(server);
        LOGGER.info("CobbleStacker abilitato! Stacking attivo.");
    }

    /**
     * Saves spawner stack data and clears mob tracking before shutdown; the null checks cover a
     * stop that happens before the start event has run.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (spawnerDataManager != null) {
            spawnerDataManager.saveData();
        }
        if (mobStackManager != null) {
            mobStackManager.clear();
        }
        LOGGER.info("CobbleStacker disabilitato!");
    }

    // === Server tick ===

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // spawnerDataManager is not checked here, but onServerStarted creates it together with the
        // other managers, so it is present whenever they are.
        if (server == null || mobStackManager == null || itemStackManager == null) return;

        // Mob stacking
        if (config.isMobStackingEnabled()) {
            mobStackTick++;
            // The comparison uses >=, so an interval of 20 runs merging on every 20th tick, and an
            // interval of 1 or less runs it on every tick.
            if (mobStackTick >= config.getMobStackInterval()) {
                mobStackTick = 0;
                mobStackManager.processStacking(server);
            }
            // Mob nametag visibility is refreshed every 10 ticks, and only when a positive view
            // distance is configured.
            if (config.getMobNametagVisibleDistance() > 0) {
                nametagVisibilityTick++;
                if (nametagVisibilityTick >= 10) {
                    nametagVisibilityTick = 0;
                    mobStackManager.updateNametagVisibility(server);
                }
            }
        }

        // Item stacking
        if (config.isItemStackingEnabled()) {
            itemStackTick++;
            if (itemStackTick >= config.getItemStackInterval()) {
                itemStackTick = 0;
                itemStackManager.processStacking(server);
            }

            // When item labels are always visible there is nothing to toggle, so the periodic
            // visibility pass is skipped.
            if (!config.isItemNametagAlwaysVisible()) {
                itemNametagVisibilityTick++;
                if (itemNametagVisibilityTick >= 10) {
                    itemNametagVisibilityTick = 0;
                    itemStackManager.updateNametagVisibility(server);
                }
            }
        }

        // Spawner stacking
        if (config.isSpawnerStackingEnabled()) {
            spawnerRepairTick++;
            if (spawnerRepairTick >= 1200) { // ogni minuto
                spawnerRepairTick = 0;
                // Rewrites the properties and holograms of every loaded stacked spawner, in case
                // an outside change has reset them.
                spawnerDataManager.repairAllLoadedSpawners(server);
            }

            spawnerSaveTick++;
            if (spawnerSaveTick >= 6000) { // ogni 5 minuti
                spawnerSaveTick = 0;
                spawnerDataManager.saveData();
            }
        }
    }

    // === Eventi NeoForge ===

    /** Cattura entita' appena spawnate. */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        Level level = event.getLevel();

        // Only server-side joins are handled; client levels fail this check.
        if (!(level instanceof ServerLevel sWorld)) return;

        // A saved hologram loads after the chunk load task has rebuilt it, so the saved copy is
        // dropped and only the rebuilt one stays.
        if (event.loadedFromDisk() && entity instanceof ArmorStand && entity.getTags().contains("cs_hologram")
                && spawnerDataManager != null && config.isSpawnerStackingEnabled()) {
            // Cancelling the join keeps the saved stand out of the world, so each stacked spawner
            // keeps exactly one label.
            event.setCanceled(true);
            return;
        }

        // Item stacking
        if (entity instanceof ItemEntity itemEntity) {
            if (itemStackManager != null && config.isItemStackingEnabled()) {
                // The item work is deferred to the server thread and runs after this event
                // returns. The isAlive check skips items that were merged or picked up in the
                // meantime. Items are initialised, labelled and then merged with neighbours, in
                // that order.
                sWorld.getServer().execute(() -> {
                    if (itemEntity.isAlive()) {
                        itemStackManager.initializeItem(itemEntity);
                        itemStackManager.updateNametag(itemEntity);
                        itemStackManager.tryStackNearby(itemEntity);
                    }
                });
            }
        }

        // Spawner spawn detection
        BlockPos spawnerPos = getActiveSpawnerPos();
        if (spawnerPos == null) return;

        // Armor stands, which include the holograms this class creates, never receive spawner
        // stack data.
        if (entity instanceof ArmorStand) return;

        // Each early return below leaves the mob as a normal single mob.
        if (entity instanceof LivingEntity living) {
            if (mobStackManager == null || spawnerDataManager == null) return;
            if (!config.isSpawnerStackingEnabled()) return;
            if (mobStackManager.isBypassed(living)) return;
            if (mobStackManager.isCobblemonEntity(entity)) return;

            // Verifica che il blocco sia ancora uno spawner
            if (!sWorld.getBlockState(spawnerPos).is(Blocks.SPAWNER)) {
                clearActiveSpawnerContext();
                return;
            }

            // Ottieni stack size
            int stackSize = spawnerDataManager.getStackSize(sWorld, spawnerPos);
            // A size of 1 is a plain spawner, and its mobs are left untouched.
            if (stackSize <= 1) return;

            int maxStack = config.getSpawnerMaxStackSize();
            // The size is clamped to the current maximum. For example, a spawner stacked to 12
            // before the config maximum was lowered to 10 produces mobs carrying 10.
            if (stackSize > maxStack) stackSize = maxStack;

            // Imposta stack e bypass
            mobStackManager.setStackAmount(living, stackSize);
            mobStackManager.setSpawnerOrigin(living, true);
            mobStackManager.setBypass(living, true);
            living.setInvulnerable(true);
            mobStackManager.updateNametag(living);

            long worldTime = sWorld.getGameTime();
            // The bypass removal is scheduled 60 game ticks after the current world time.
            mobStackManager.scheduleBypassRemoval(living, worldTime, 60);

            // debugSpawnerSpawn is a public config field that is read directly rather than through
            // a getter.
            if (config.debugSpawnerSpawn) {
                String entityId = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
                LOGGER.info("[Debug] Spawner spawn: {} x{} at {},{},{}",
                        entityId, stackSize, spawnerPos.getX(), spawnerPos.getY(), spawnerPos.getZ());
            }
        }
    }

    /** Ripara spawner al caricamento chunk. */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (!config.isSpawnerStackingEnabled()) return;
        if (spawnerDataManager == null) return;

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;

        // The scan is deferred to the server thread. Holograms are rebuilt first, then
        // cleanOrphanedHolograms runs, which only discards stands whose tagged position is no
        // longer a spawner, so the fresh labels survive it.
        serverLevel.getServer().execute(() -> {
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                if (be instanceof SpawnerBlockEntity spawnerBE) {
                    BlockPos pos = spawnerBE.getBlockPos();
                    int stackSize = spawnerDataManager.getStackSize(serverLevel, pos);
                    // Only spawners with a stack above 1 are repaired, because single spawners
                    // have no stored properties or hologram to restore.
                    if (stackSize > 1) {
                        spawnerDataManager.fixSpawnerProperties(serverLevel, pos);
                        updateSpawnerHologram(serverLevel, pos, stackSize);
                    }
                }
            }

            // Cleanup hologram orfani
            cleanOrphanedHolograms(serverLevel, chunk);
        });
    }

    /** Gestisce break spawner. */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        if (!state.is(Blocks.SPAWNER)) return;
        if (!config.isSpawnerStackingEnabled()) return;
        if (spawnerDataManager == null) return;

        int stackSize = spawnerDataManager.getStackSize(serverLevel, pos);
        // A single spawner is broken normally: its label and stored data are removed, and the
        // event is left uncancelled. The block entity is still present while this event runs, so
        // the mob type is read from it before a Silk Touch drop.
        if (stackSize <= 1) {
            removeSpawnerHologram(serverLevel, pos);
            spawnerDataManager.removeSpawner(serverLevel, pos);

            ItemStack tool = player.getMainHandItem();
            BlockEntity be = serverLevel.getBlockEntity(pos);
            if (hasSilkTouch(tool, serverLevel) && be instanceof SpawnerBlockEntity spawnerBE) {
                EntityType<?> mobType = getSpawnerEntityType(spawnerBE, serverLevel);
                dropSpawnerItem(serverLevel, pos, mobType, 1);
            }
            return;
        }

        // Stack spawner: gestisci noi il break e cancella l'evento originale
        event.setCanceled(true);

        ItemStack tool = player.getMainHandItem();
        BlockEntity be = serverLevel.getBlockEntity(pos);
        // The Silk Touch drop always carries a single spawner, so the item never includes a stack
        // size.
        if (hasSilkTouch(tool, serverLevel) && be instanceof SpawnerBlockEntity spawnerBE) {
            EntityType<?> mobType = getSpawnerEntityType(spawnerBE, serverLevel);
            dropSpawnerItem(serverLevel, pos, mobType, 1);
        }

        int newSize = stackSize - 1;
        spawnerDataManager.setStackSize(serverLevel, pos, newSize);
        if (newSize > 1) {
            updateSpawnerHologram(serverLevel, pos, newSize);
        } else {
            removeSpawnerHologram(serverLevel, pos);
        }

        player.sendSystemMessage(Component.literal("Spawner rimanenti: " + newSize)
                .withStyle(ChatFormatting.YELLOW));
    }

    /** Gestisce stack spawner e set tipo. */
    @SubscribeEvent
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) return;

        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (spawnerDataManager == null) return;

        InteractionHand hand = event.getHand();
        ItemStack heldItem = player.getItemInHand(hand);
        BlockHitResult hitResult = event.getHitVec();
        BlockPos hitPos = hitResult.getBlockPos();
        BlockState hitState = level.getBlockState(hitPos);

        // Stack spawner
        if (heldItem.is(Items.SPAWNER) && config.isSpawnerStackingEnabled()) {
            if (hitState.is(Blocks.SPAWNER)) {
                InteractionResult result = handleSpawnerStack(serverLevel, player, hitPos, heldItem, hand);
                if (result != InteractionResult.PASS) {
                    event.setCanceled(true);
                    event.setCancellationResult(result);
                    return;
                }
            }
        }

        // Set spawner type
        if (heldItem.getItem() instanceof SpawnEggItem && hitState.is(Blocks.SPAWNER)) {
            // Changing a spawner's mob with an egg requires permission level 2. Without it the
            // click is cancelled with FAIL.
            if (!player.hasPermissions(2)) {
                player.sendSystemMessage(Component.literal("Non hai il permesso di cambiare il tipo di spawner!")
                        .withStyle(ChatFormatting.RED));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }

            // Aggiorna hologram dopo il cambio tipo
            serverLevel.getServer().execute(() -> {
                int stackSize = spawnerDataManager.getStackSize(serverLevel, hitPos);
                if (stackSize > 1) {
                    updateSpawnerHologram(serverLevel, hitPos, stackSize);
                }
            });
        }
    }

    private InteractionResult handleSpawnerStack(ServerLevel level, ServerPlayer player, BlockPos targetPos,
                                                  ItemStack heldItem, InteractionHand hand) {
        // PASS tells onUseBlock that nothing was handled here.
        if (!(level.getBlockEntity(targetPos) instanceof SpawnerBlockEntity targetBE)) return InteractionResult.PASS;

        EntityType<?> targetType = getSpawnerEntityType(targetBE, level);

        // Verifica che il tipo sia uguale
        EntityType<?> heldType = getSpawnerItemEntityType(heldItem);
        // A held spawner with no readable type (null) merges into a spawner of any type. For
        // example, a plain spawner item can join a zombie spawner, while a skeleton spawner item
        // is refused.
        if (heldType != null && heldType != targetType) {
            player.sendSystemMessage(Component.literal("Tipi di spawner diversi! Non possono essere stackati.")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        int maxStack = config.getSpawnerMaxStackSize();
        int currentSize = spawnerDataManager.getStackSize(level, targetPos);
        // For example, with a maximum of 5 a stack of 5 is refused, while a stack of 4 becomes 5.
        if (currentSize >= maxStack) {
            player.sendSystemMessage(Component.literal("Spawner al limite massimo!")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        int newSize = currentSize + 1;
        spawnerDataManager.setStackSize(level, targetPos, newSize);
        updateSpawnerHologram(level, targetPos, newSize);

        // The used item is consumed only outside creative mode.
        if (!player.isCreative()) {
            heldItem.shrink(1);
        }

        player.sendSystemMessage(Component.literal("Spawner unito! Totale: " + newSize)
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS;
    }

    @SubscribeEvent
    public void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        Level level = event.getLevel();
        if (!(level instanceof ServerLevel)) return;

        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity living)) return;
        if (mobStackManager == null) return;

        InteractionHand hand = event.getHand();
        ItemStack held = event.getEntity().getItemInHand(hand);
        // Using a name tag records the mob as player-named, so onLivingDeath keeps its custom
        // name. The event is not cancelled, so vanilla naming still happens.
        if (held.is(Items.NAME_TAG)) {
            if (mobStackManager.isCobblemonEntity(target)) return;
            mobStackManager.setNameTag(living, true);
        }
    }

    /** Consegna l'intero stack tracciato al pickup. */
    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Pre event) {
        if (itemStackManager == null) return;
        ItemEntity item = event.getItemEntity();
        // The entity shows at most a max stack, so a normal pickup would lose the tracked amount
        // above it. The whole amount is handed over instead and the normal pickup is refused.
        if (itemStackManager.getStackAmount(item) <= item.getItem().getCount()) return;
        // For example, an entity showing 64 cobblestone while tracking 200 hands all 200 to the
        // inventory through giveItemStack.
        itemStackManager.giveItemStack(item, event.getPlayer().getInventory());
        event.setCanPickup(TriState.FALSE);
    }

    /** Gestisce morte mob stackati. */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (mobStackManager == null) return;

        if (!(entity.level() instanceof ServerLevel serverLevel)) return;
        if (mobStackManager.isCobblemonEntity(entity)) return;
        if (mobStackManager.isRemoved(entity)) return;
        // Only names recorded through a name tag use are kept. Any other custom name and its
        // visible label are removed from the dying mob.
        if (!mobStackManager.hasNameTag(entity)) {
            entity.setCustomName(null);
            entity.setCustomNameVisible(false);
        }

        int stackAmount = mobStackManager.getStackAmount(entity);
        // A single mob only needs its tracking data removed; vanilla handles the rest of its
        // death.
        if (stackAmount <= 1) {
            mobStackManager.removeEntity(entity);
            return;
        }

        String behavior = config.getMobDeathBehavior();
        boolean wasSpawnerOrigin = mobStackManager.isSpawnerOrigin(entity);

        // KILL_ONE replaces the stack with a new mob carrying one fewer. Any other value lets the
        // whole stack die at once. For example, a stack of 5 either becomes a new mob of 4, or
        // drops loot and experience multiplied by 5.
        if ("KILL_ONE".equalsIgnoreCase(behavior)) {
            mobStackManager.removeEntity(entity);
            handleKillOne(serverLevel, entity, stackAmount, mobStackManager, wasSpawnerOrigin);
        } else {
            // Salva contesto per moltiplicare i drop
            deathContexts.put(entity.getId(), new int[]{stackAmount});
            mobStackManager.removeEntity(entity);

            // Schedule cleanup
            serverLevel.getServer().execute(() -> deathContexts.remove(entity.getId()));
        }
    }

    /** Moltiplica i drop. */
    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        int[] ctx = deathContexts.get(event.getEntity().getId());
        if (ctx == null) return;
        // Without a death context the mob died as a single or with KILL_ONE, so its drops stay as
        // they are; the config can also switch multiplication off.
        if (!config.isMobMultiplyDrops()) return;

        int stackAmount = ctx[0];
        if (stackAmount <= 1) return;

        Level level = event.getEntity().level();
        Collection<ItemEntity> drops = event.getDrops();
        List<ItemEntity> newDrops = new ArrayList<>();

        for (ItemEntity drop : drops) {
            ItemStack stack = drop.getItem();
            // Each drop count is multiplied by the stack size, and any amount above one full stack
            // is split into extra entities. For example, 3 string from a stack of 40 gives 120:
            // the original holds 64 and one extra entity holds 56.
            int newCount = stack.getCount() * stackAmount;
            int maxCount = stack.getMaxStackSize();

            if (newCount <= maxCount) {
                stack.setCount(newCount);
            } else {
                stack.setCount(maxCount);
                int remaining = newCount - maxCount;
                while (remaining > 0) {
                    // The extra stack is a copy of the original, so it keeps the item's
                    // components, and only its count is changed.
                    ItemStack extra = stack.copy();
                    extra.setCount(Math.min(remaining, maxCount));
                    ItemEntity extraEntity = new ItemEntity(level,
                            event.getEntity().getX(), event.getEntity().getY(), event.getEntity().getZ(),
                            extra);
                    newDrops.add(extraEntity);
                    remaining -= extra.getCount();
                }
            }
        }

        // The extra entities are collected separately and added after the loop, because adding to
        // drops while iterating over it would throw a ConcurrentModificationException.
        drops.addAll(newDrops);
    }

    /** Moltiplica l'experience. */
    @SubscribeEvent
    public void onLivingExpDrop(LivingExperienceDropEvent event) {
        int[] ctx = deathContexts.get(event.getEntity().getId());
        if (ctx == null) return;
        if (!config.isMobMultiplyExp()) return;

        int stackAmount = ctx[0];
        if (stackAmount <= 1) return;

        // For example, 5 experience from a stack of 10 becomes 50.
        event.setDroppedExperience(event.getDroppedExperience() * stackAmount);
    }

    private void handleKillOne(ServerLevel level, LivingEntity dead, int stackAmount,
                                MobStackManager manager, boolean wasSpawnerOrigin) {
        int newAmount = stackAmount - 1;
        if (newAmount <= 0) return;

        // The position, type and baby state are read now; the copy itself is created by a task
        // queued on the server thread.
        Vec3 pos = dead.position();
        EntityType<?> type = dead.getType();
        boolean isBaby = dead instanceof AgeableMob am && am.isBaby();

        level.getServer().execute(() -> {
            Entity newEntity = type.create(level);
            if (!(newEntity instanceof LivingEntity newMob)) return;

            BlockPos blockPos = BlockPos.containing(pos);
            // When the death spot is a solid block, the copy is raised by one block so it does not
            // appear inside it.
            if (level.getBlockState(blockPos).isSolidRender(level, blockPos)) {
                newMob.setPos(pos.x, pos.y + 1, pos.z);
            } else {
                newMob.setPos(pos.x, pos.y, pos.z);
            }

            if (isBaby && newMob instanceof AgeableMob babyMob) {
                babyMob.setBaby(true);
            }

            copyEntityAttributes(dead, newMob);
            // The copy always starts at full health, whatever size or variant was copied onto it.
            newMob.setHealth(newMob.getMaxHealth());

            // Bypass is set before addFreshEntity, so the isBypassed check in onEntityJoinLevel
            // skips this mob even if a spawner context is active on this thread.
            manager.setBypass(newMob, true);
            if (wasSpawnerOrigin) {
                manager.setSpawnerOrigin(newMob, true);
            }
            newMob.setInvulnerable(true);

            level.addFreshEntity(newMob);

            // The copy receives the remaining amount, is relabelled, and has its bypass removal
            // scheduled 60 ticks after the current game time.
            manager.setStackAmount(newMob, newAmount);
            manager.updateNametag(newMob);

            long worldTime = level.getGameTime();
            manager.scheduleBypassRemoval(newMob, worldTime, 60);
        });
    }

    private void copyEntityAttributes(LivingEntity from, LivingEntity to) {
        // Appearance is copied only when both mobs are of the same listed class: sheep colour and
        // shear state, slime size, wolf anger time, and the variant of cats, horses, rabbits,
        // foxes and axolotls. Any other mob keeps its defaults.
        if (from instanceof Sheep sf && to instanceof Sheep st) {
            st.setColor(sf.getColor());
            st.setSheared(sf.isSheared());
        }
        if (from instanceof Slime slimeFrom && to instanceof Slime slimeTo) {
            slimeTo.setSize(slimeFrom.getSize(), false);
        }
        if (from instanceof Wolf wf && to instanceof Wolf wt) {
            wt.setRemainingPersistentAngerTime(wf.getRemainingPersistentAngerTime());
        }
        if (from instanceof Cat cf && to instanceof Cat ct) {
            ct.setVariant(cf.getVariant());
        }
        if (from instanceof Horse hf && to instanceof Horse ht) {
            ht.setVariant(hf.getVariant());
        }
        if (from instanceof Rabbit rf && to instanceof Rabbit rt) {
            rt.setVariant(rf.getVariant());
        }
        if (from instanceof Fox ff && to instanceof Fox ft) {
            ft.setVariant(ff.getVariant());
        }
        if (from instanceof Axolotl af && to instanceof Axolotl at) {
            at.setVariant(af.getVariant());
        }
    }

    // === Comandi ===

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers the mod's command tree with the dispatcher, build context and command
        // selection of each command registration event.
        CobbleStackerCommand.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
    }

    // === Metodi di utilita' spawner ===

    public EntityType<?> getSpawnerEntityType(SpawnerBlockEntity spawnerBE, ServerLevel level) {
        // The mob type is found by saving the block entity to NBT and following SpawnData, then
        // entity, then id. Missing keys, an unknown id or any exception fall back to PIG, so
        // callers always get a type.
        try {
            CompoundTag nbt = spawnerBE.saveWithId(level.registryAccess());
            if (nbt.contains("SpawnData")) {
                CompoundTag spawnData = nbt.getCompound("SpawnData");
                if (spawnData.contains("entity")) {
                    CompoundTag entityData = spawnData.getCompound("entity");
                    if (entityData.contains("id")) {
                        String id = entityData.getString("id");
                        return EntityType.byString(id).orElse(EntityType.PIG);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return EntityType.PIG;
    }

    private EntityType<?> getSpawnerItemEntityType(ItemStack spawnerItem) {
        // Unlike the block version, this returns null when the item's block entity data has no
        // readable type, so handleSpawnerStack can treat a typeless item as matching any spawner.
        try {
            CustomData customData = spawnerItem.get(DataComponents.BLOCK_ENTITY_DATA);
            if (customData == null) return null;

            CompoundTag nbt = customData.copyTag();
            if (!nbt.contains("SpawnData")) return null;

            CompoundTag spawnData = nbt.getCompound("SpawnData");
            if (!spawnData.contains("entity")) return null;

            CompoundTag entityData = spawnData.getCompound("entity");
            if (!entityData.contains("id")) return null;

            String id = entityData.getString("id");
            return EntityType.byString(id).orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean hasSilkTouch(ItemStack tool, Level level) {
        if (tool == null || tool.isEmpty()) return false;
        try {
            // Silk Touch is looked up as an entry in the level's enchantment registry. If that
            // entry or the registry lookup fails, the tool counts as having no Silk Touch.
            var enchantmentRegistry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            var silkTouchHolder = enchantmentRegistry.getHolder(Enchantments.SILK_TOUCH);
            if (silkTouchHolder.isEmpty()) return false;
            return EnchantmentHelper.getItemEnchantmentLevel(silkTouchHolder.get(), tool) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void dropSpawnerItem(ServerLevel level, BlockPos pos, EntityType<?> entityType, int stackSize) {
        // The item gets block entity data naming the spawner block entity and SpawnData, then
        // entity, then id for the mob. cs_stack_size is written only above 1. For example, a
        // zombie type with size 3 is named "Zombie Spawner x3", and with size 1 "Zombie Spawner".
        ItemStack spawnerItem = new ItemStack(Items.SPAWNER);

        CompoundTag blockEntityTag = new CompoundTag();
        blockEntityTag.putString("id", "minecraft:mob_spawner");
        CompoundTag spawnData = new CompoundTag();
        CompoundTag entityData = new CompoundTag();
        entityData.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entityType).toString());
        spawnData.put("entity", entityData);
        blockEntityTag.put("SpawnData", spawnData);

        if (stackSize > 1) {
            blockEntityTag.putInt("cs_stack_size", stackSize);
        }
        spawnerItem.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(blockEntityTag));

        String mobName = formatEntityTypeName(entityType);
        if (stackSize > 1) {
            spawnerItem.set(DataComponents.CUSTOM_NAME,
                    Component.literal(mobName + " Spawner x" + stackSize)
                            .withStyle(ChatFormatting.YELLOW));
        } else {
            spawnerItem.set(DataComponents.CUSTOM_NAME,
                    Component.literal(mobName + " Spawner")
                            .withStyle(ChatFormatting.YELLOW));
        }

        // The item is dropped at the centre of the broken block.
        ItemEntity itemEntity = new ItemEntity(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, spawnerItem);
        level.addFreshEntity(itemEntity);
    }

    public void updateSpawnerHologram(ServerLevel level, BlockPos pos, int stackSize) {
        // Any old label is removed first, so each position keeps at most one. A size of 1 or less
        // ends with no label at all.
        removeSpawnerHologram(level, pos);
        if (stackSize <= 1) return;

        // PIG is used when the position no longer holds a spawner block entity.
        EntityType<?> mobType = EntityType.PIG;
        if (level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawnerBE) {
            mobType = getSpawnerEntityType(spawnerBE, level);
        }
        createSpawnerHologram(level, pos, mobType, stackSize);
    }

    public void createSpawnerHologram(ServerLevel level, BlockPos pos, EntityType<?> mobType, int stackSize) {
        // The stand floats 0.8 blocks above the base of the spawner block, at its centre. It is
        // invisible, without gravity, invulnerable and silent, so only its name shows.
        ArmorStand armorStand = new ArmorStand(level,
                pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5);
        armorStand.setInvisible(true);
        armorStand.setNoGravity(true);
        armorStand.setCustomNameVisible(true);
        armorStand.setInvulnerable(true);
        armorStand.setSilent(true);

        String mobName = formatEntityTypeName(mobType);
        armorStand.setCustomName(
                Component.literal(mobName + " Spawner x" + stackSize)
                        .withStyle(ChatFormatting.YELLOW));

        armorStand.addTag("cs_hologram");
        // The position tag is how removal, orphan cleanup and the load-time cancel find the stand;
        // for example, position (10, 64, -5) gives "cs_pos_10_64_-5".
        armorStand.addTag("cs_pos_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ());
        level.addFreshEntity(armorStand);
    }

    public void removeSpawnerHologram(ServerLevel level, BlockPos pos) {
        String posTag = "cs_pos_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
        // The search covers the block's box grown by 2 in every direction, and removes only stands
        // that carry both the hologram tag and this exact position tag.
        AABB box = new AABB(pos).inflate(2);
        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, box, e -> true)) {
            if (stand.getTags().contains("cs_hologram") && stand.getTags().contains(posTag)) {
                stand.discard();
            }
        }
    }

    private void cleanOrphanedHolograms(ServerLevel level, LevelChunk chunk) {
        // The box covers the whole chunk column from the minimum to the maximum build height; the
        // +1 on the maximum coordinates includes the last block row.
        AABB chunkBox = new AABB(
                chunk.getPos().getMinBlockX(), level.getMinBuildHeight(), chunk.getPos().getMinBlockZ(),
                chunk.getPos().getMaxBlockX() + 1, level.getMaxBuildHeight(), chunk.getPos().getMaxBlockZ() + 1);

        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, chunkBox, e -> true)) {
            if (!stand.getTags().contains("cs_hologram")) continue;

            for (String tag : stand.getTags()) {
                if (tag.startsWith("cs_pos_")) {
                    // The text after "cs_pos_" is split on underscores. For example,
                    // "cs_pos_10_64_-5" gives "10", "64" and "-5", which parse as a negative z. A
                    // stand is discarded when its position is not a spawner, or when a part fails
                    // to parse.
                    String[] parts = tag.substring(7).split("_");
                    if (parts.length == 3) {
                        try {
                            BlockPos bPos = new BlockPos(
                                    Integer.parseInt(parts[0]),
                                    Integer.parseInt(parts[1]),
                                    Integer.parseInt(parts[2]));
                            if (!level.getBlockState(bPos).is(Blocks.SPAWNER)) {
                                stand.discard();
                            }
                        } catch (NumberFormatException e) {
                            stand.discard();
                        }
                    }
                    // Only the first position tag of a stand is checked. A tag that does not split
                    // into exactly 3 parts leaves the stand in place.
                    break;
                }
            }
        }
    }

    public static String formatEntityTypeName(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Only the registry path is used, so the namespace is dropped. For example, "cave_spider"
        // becomes "Cave Spider", and the empty parts produced by repeated underscores are skipped.
        String path = id.getPath();
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("_")) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1))
                        .append(' ');
            }
        }
        return sb.toString().trim();
    }

    public void reload() {
        // Only the config is replaced and the mob caches cleared; manager instances and tick
        // counters keep their state. A lowered interval therefore fires on the next tick, because
        // each counter is compared with >=.
        config = ModConfig.load();
        if (mobStackManager != null) {
            mobStackManager.clearCaches();
        }
        LOGGER.info("CobbleStacker configurazione ricaricata!");
    }

    // === Getter ===

    public static CobbleStackerMod getInstance() {
        // Returns null until the loader has constructed the mod.
        return instance;
    }

    public ModConfig getConfig() {
        return config;
    }

    public MobStackManager getMobStackManager() {
        // Like the other manager getters, this returns null before the server has started.
        return mobStackManager;
    }

    public ItemStackManager getItemStackManager() {
        return itemStackManager;
    }

    public SpawnerDataManager getSpawnerDataManager() {
        return spawnerDataManager;
    }

    public boolean isCobblemonPresent() {
        return cobblemonPresent;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
