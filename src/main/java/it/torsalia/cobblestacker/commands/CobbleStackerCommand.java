/*
 * Registers the operator-only cobblestacker command tree with Brigadier, plus two alias roots that
 * redirect into it, and implements every subcommand as a static handler. Each handler fetches the
 * mod singleton when it runs and works through its mob, item and spawner managers, its config and
 * its hologram helpers. It then reports in chat to the command source, or to every player for
 * clearlag. The three spawner subcommands share one flow: require a player source, ray-pick the
 * block in view within 10 blocks, confirm it is a spawner, then read or change that spawner's
 * state. Those three return 0 when they stop early; all other paths return 1, including the
 * invalid-type replies of kill and clear.
 */
package it.torsalia.cobblestacker.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import it.torsalia.cobblestacker.CobbleStackerMod;
import it.torsalia.cobblestacker.managers.ItemStackManager;
import it.torsalia.cobblestacker.managers.MobStackManager;
import it.torsalia.cobblestacker.managers.SpawnerDataManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holds only static members, and register is its single entry point; nothing in this class creates
 * an instance.
 */
public class CobbleStackerCommand {

    /**
     * Prepended to direct feedback such as confirmations and errors. It is not added to the banner
     * lines, the debug body or the server-wide clearlag broadcasts.
     */
    private static final String PREFIX = "§8[§6CobbleStacker§8] ";

    /**
     * Every root is gated at permission level 2. The main literal must be registered before the
     * aliases, because each alias resolves its redirect target with
     * getRoot().getChild("cobblestacker") at build time. Brigadier returns null for a missing
     * child, so swapping the order would leave the aliases pointing nowhere. A redirect forwards
     * to the target's children, so an alias followed by a subcommand runs the same handlers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 CommandBuildContext buildContext,
                                 Commands.CommandSelection environment) {
        // /cobblestacker
        dispatcher.register(Commands.literal("cobblestacker")
            .requires(source -> source.hasPermission(2))
            .executes(CobbleStackerCommand::showHelp)
            .then(Commands.literal("reload")
                .executes(CobbleStackerCommand::handleReload))
            .then(Commands.literal("stats")
                .executes(CobbleStackerCommand::handleStats))
            .then(Commands.literal("info")
                .executes(CobbleStackerCommand::handleInfo))
            .then(Commands.literal("kill")
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // These are tab-completion hints only. The word argument accepts any
                        // single token, and handleKill lowercases it, also accepts mobs and items,
                        // and reports anything else as invalid.
                        builder.suggest("mob");
                        builder.suggest("item");
                        builder.suggest("all");
                        return builder.buildFuture();
                    })
                    .executes(CobbleStackerCommand::handleKill)))
            .then(Commands.literal("clear")
                .then(Commands.argument("type", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Same hints as kill; handleClear applies the same lowercase matching and
                        // plural aliases.
                        builder.suggest("mob");
                        builder.suggest("item");
                        builder.suggest("all");
                        return builder.buildFuture();
                    })
                    .executes(CobbleStackerCommand::handleClear)))
            .then(Commands.literal("clearlag")
                .executes(CobbleStackerCommand::handleClearLag))
            .then(Commands.literal("debug")
                .executes(CobbleStackerCommand::handleDebug))
            .then(Commands.literal("fixspawner")
                .executes(CobbleStackerCommand::handleFixSpawner))
            .then(Commands.literal("setstack")
                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                    .executes(CobbleStackerCommand::handleSetStack)))
        );

        // Alias /cstacker
        dispatcher.register(Commands.literal("cstacker")
            .requires(source -> source.hasPermission(2))
            .redirect(dispatcher.getRoot().getChild("cobblestacker")));

        // Alias /cbs
        dispatcher.register(Commands.literal("cbs")
            .requires(source -> source.hasPermission(2))
            .redirect(dispatcher.getRoot().getChild("cobblestacker")));
    }

    /**
     * Prints a fixed help block to the source, bracketed by blank lines, and always returns 1. It
     * reads no config or state, so the list must be edited by hand whenever a subcommand is added.
     */
    private static int showHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSystemMessage(Component.empty());
        source.sendSystemMessage(Component.literal("======= CobbleStacker =======").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.literal("/cs reload ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Ricarica la configurazione").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs stats ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Mostra statistiche").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs info ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Info sul mod").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs kill <mob|item|all> ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Rimuovi tutti gli stack").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs clear <mob|item|all> ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Unstack tutte le entita").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs clearlag ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Forza rimozione item stackati").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs debug ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Debug spawner che stai guardando").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs fixspawner ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Ripara lo spawner guardato").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("/cs setstack <n> ").withStyle(ChatFormatting.YELLOW)
            .append(Component.literal("- Imposta stack dello spawner").withStyle(ChatFormatting.GRAY)));
        source.sendSystemMessage(Component.literal("=============================").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.empty());
        return 1;
    }

    /**
     * Runs the mod's reload first and then confirms. The green message is sent only if reload
     * returns normally; an exception escapes to Brigadier's own error handling.
     */
    private static int handleReload(CommandContext<CommandSourceStack> ctx) {
        CobbleStackerMod.getInstance().reload();
        ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Configurazione ricaricata!")
            .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Asks each manager for two counts across the whole server: how many entities carry a stack,
     * and how many virtual units those entities represent. The difference between the two is what
     * stacking saves.
     */
    private static int handleStats(CommandContext<CommandSourceStack> ctx) {
        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        MinecraftServer server = ctx.getSource().getServer();
        CommandSourceStack source = ctx.getSource();

        MobStackManager mobManager = mod.getMobStackManager();
        ItemStackManager itemManager = mod.getItemStackManager();

        // For mobs, the entity count comes first and the virtual total second. Both calls take the
        // server, so the managers decide which levels to scan.
        int stackedMobs = mobManager.getStackedMobCount(server);
        int totalMobs = mobManager.getTotalStackedMobs(server);
        // Example: 5 stacked entities standing for 50 virtual mobs gives 50 - 5 = 45 mobs that
        // never exist as entities.
        int mobsSaved = totalMobs - stackedMobs;

        int stackedItems = itemManager.getStackedItemCount(server);
        int totalItems = itemManager.getTotalStackedItems(server);
        // Same derivation for items, e.g. 10 item entities holding 200 items gives 190 saved.
        int itemsSaved = totalItems - stackedItems;

        source.sendSystemMessage(Component.empty());
        source.sendSystemMessage(Component.literal("======= Statistiche =======").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.literal("Mob:").withStyle(ChatFormatting.YELLOW));
        source.sendSystemMessage(Component.literal("  Entita stackate: " + stackedMobs).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("  Mob totali (virtuali): " + totalMobs).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("  Mob risparmiati: " + mobsSaved).withStyle(ChatFormatting.GREEN));
        source.sendSystemMessage(Component.literal("Items a terra:").withStyle(ChatFormatting.YELLOW));
        source.sendSystemMessage(Component.literal("  Entita item: " + stackedItems).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("  Items totali: " + totalItems).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("  Entita risparmiate: " + itemsSaved).withStyle(ChatFormatting.GREEN));

        // Calcola percentuale performance
        double percentage = 0;
        // Guards against dividing by zero when nothing is stacked; percentage then stays 0 and
        // prints as 0.0%.
        if ((totalMobs + totalItems) > 0) {
            // The ratio is cast to double before dividing, so it is not truncated to 0. With the
            // examples above, (45 + 190) / (50 + 200) * 100 = 94.0.
            percentage = (double) (mobsSaved + itemsSaved) / (totalMobs + totalItems) * 100;
        }
        source.sendSystemMessage(Component.literal("Performance:").withStyle(ChatFormatting.YELLOW));
        // String.format uses the JVM default locale, so the decimal separator can be a comma on
        // some servers.
        source.sendSystemMessage(Component.literal("  Entita risparmiate: " + String.format("%.1f%%", percentage))
            .withStyle(ChatFormatting.GREEN));

        source.sendSystemMessage(Component.literal("===========================").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.empty());
        return 1;
    }

    /**
     * Reports static text, whether the optional companion mod was detected, and four on/off flags
     * read fresh from the current config. After a reload it shows the new values.
     */
    private static int handleInfo(CommandContext<CommandSourceStack> ctx) {
        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        CommandSourceStack source = ctx.getSource();

        source.sendSystemMessage(Component.empty());
        source.sendSystemMessage(Component.literal("======= CobbleStacker =======").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.literal("Versione: 1.0.0 (NeoForge)").withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("Autore: Acme Mods").withStyle(ChatFormatting.GRAY));
        // The presence check runs twice, once for the label and once for the colour, so both
        // always agree: green when present, yellow when absent.
        source.sendSystemMessage(Component.literal("Cobblemon: " + (mod.isCobblemonPresent() ? "Rilevato" : "Non trovato"))
            .withStyle(mod.isCobblemonPresent() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        source.sendSystemMessage(Component.empty());
        source.sendSystemMessage(Component.literal("Stato moduli:").withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(formatStatus("Mob stacking", mod.getConfig().isMobStackingEnabled()));
        source.sendSystemMessage(formatStatus("Item stacking", mod.getConfig().isItemStackingEnabled()));
        source.sendSystemMessage(formatStatus("Spawner stacking", mod.getConfig().isSpawnerStackingEnabled()));
        source.sendSystemMessage(formatStatus("Auto-clear", mod.getConfig().isAutoClearEnabled()));
        source.sendSystemMessage(Component.literal("==============================").withStyle(ChatFormatting.GOLD));
        source.sendSystemMessage(Component.empty());
        return 1;
    }

    /**
     * Builds one indented line: a grey "name: " label with a coloured state appended. The state is
     * green for true and red for false.
     */
    private static Component formatStatus(String name, boolean enabled) {
        return Component.literal("  " + name + ": ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal(enabled ? "Attivo" : "Disattivato")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * Only calls clear() on the chosen manager or managers. Unlike handleClear, it does not walk
     * loaded entities, reset stack amounts or clear names. It always returns 1, even for an
     * unknown type.
     */
    private static int handleKill(CommandContext<CommandSourceStack> ctx) {
        String type = StringArgumentType.getString(ctx, "type").toLowerCase();
        CobbleStackerMod mod = CobbleStackerMod.getInstance();

        switch (type) {
            case "mob", "mobs" -> {
                mod.getMobStackManager().clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti i mob stackati sono stati rimossi!")
                    .withStyle(ChatFormatting.GREEN));
            }
            case "item", "items" -> {
                mod.getItemStackManager().clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti gli items stackati sono stati rimossi!")
                    .withStyle(ChatFormatting.GREEN));
            }
            case "all" -> {
                mod.getMobStackManager().clear();
                mod.getItemStackManager().clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti gli stack sono stati rimossi!")
                    .withStyle(ChatFormatting.GREEN));
            }
            // An unknown word gets a red message but still counts as a successful execution
            // (returns 1).
            default -> ctx.getSource().sendSystemMessage(
                Component.literal(PREFIX + "Tipo non valido. Usa: mob, item, all").withStyle(ChatFormatting.RED));
        }
        return 1;
    }

    /**
     * Visits every loaded entity in every server level and resets the visible stack state. After
     * that it calls the manager's clear(), so per-entity amounts are set back before the manager's
     * own state is dropped.
     */
    private static int handleClear(CommandContext<CommandSourceStack> ctx) {
        String type = StringArgumentType.getString(ctx, "type").toLowerCase();
        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        MinecraftServer server = ctx.getSource().getServer();

        switch (type) {
            case "mob", "mobs" -> {
                MobStackManager mobMgr = mod.getMobStackManager();
                // getAllLevels covers every loaded dimension. Entities in unloaded chunks are not
                // visited and keep their stack data.
                for (ServerLevel level : server.getAllLevels()) {
                    // Snapshot per evitare ConcurrentModificationException
                    List<Entity> snapshot = new ArrayList<>();
                    level.getAllEntities().forEach(snapshot::add);
                    for (Entity e : snapshot) {
                        // Only living entities with a stored amount above 1 are touched, so a mob
                        // of amount 1 keeps any custom name it has. A mob of amount 12 goes to 1,
                        // and its custom name is removed whatever its origin, including one set by
                        // a player.
                        if (e instanceof LivingEntity le && mobMgr.getStackAmount(le) > 1) {
                            mobMgr.setStackAmount(le, 1);
                            le.setCustomName(null);
                            le.setCustomNameVisible(false);
                        }
                    }
                }
                // Runs after every level has been processed, so the manager's clear() sees the
                // entities already at amount 1.
                mobMgr.clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti i mob sono stati unstackati!")
                    .withStyle(ChatFormatting.GREEN));
            }
            case "item", "items" -> {
                ItemStackManager itemMgr = mod.getItemStackManager();
                for (ServerLevel level : server.getAllLevels()) {
                    // Snapshot per evitare ConcurrentModificationException
                    List<Entity> snapshot = new ArrayList<>();
                    level.getAllEntities().forEach(snapshot::add);
                    for (Entity e : snapshot) {
                        // Every item entity has its name cleared, with no stack check. Item counts
                        // inside the entities are left unchanged; only the manager's state is
                        // cleared afterwards.
                        if (e instanceof ItemEntity ie) {
                            ie.setCustomName(null);
                            ie.setCustomNameVisible(false);
                        }
                    }
                }
                itemMgr.clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti gli items sono stati unstackati!")
                    .withStyle(ChatFormatting.GREEN));
            }
            // A single pass per level handles both kinds. The two checks are separate ifs, but an
            // item entity is not a living entity, so each entity matches at most one branch.
            case "all" -> {
                MobStackManager mobMgr = mod.getMobStackManager();
                ItemStackManager itemMgr = mod.getItemStackManager();
                for (ServerLevel level : server.getAllLevels()) {
                    // Snapshot per evitare ConcurrentModificationException
                    List<Entity> snapshot = new ArrayList<>();
                    level.getAllEntities().forEach(snapshot::add);
                    for (Entity e : snapshot) {
                        if (e instanceof LivingEntity le && mobMgr.getStackAmount(le) > 1) {
                            mobMgr.setStackAmount(le, 1);
                            le.setCustomName(null);
                            le.setCustomNameVisible(false);
                        }
                        if (e instanceof ItemEntity ie) {
                            ie.setCustomName(null);
                            ie.setCustomNameVisible(false);
                        }
                    }
                }
                mobMgr.clear();
                itemMgr.clear();
                ctx.getSource().sendSystemMessage(Component.literal(PREFIX + "Tutti gli stack sono stati rimossi e unstackati!")
                    .withStyle(ChatFormatting.GREEN));
            }
            default -> ctx.getSource().sendSystemMessage(
                Component.literal(PREFIX + "Tipo non valido. Usa: mob, item, all").withStyle(ChatFormatting.RED));
        }
        return 1;
    }

    /**
     * Broadcasts a warning to all players, lets the item manager remove stacked ground items, and
     * reports totals both to the sender and to everyone. The false flag on each broadcast sends it
     * to chat instead of the action bar.
     */
    private static int handleClearLag(CommandContext<CommandSourceStack> ctx) {
        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        MinecraftServer server = ctx.getSource().getServer();

        // Annuncia il clearlag
        server.getPlayerList().broadcastSystemMessage(
            Component.literal("[ClearLag] Rimozione item stackati a terra in corso...")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);

        // Forza la rimozione degli item stackati; restituisce [stack, items]
        int[] result = mod.getItemStackManager().forceClear(server);
        // Index 0 is the stack count and index 1 the item total. For example, {3, 150} tells the
        // sender "Rimossi 3 stack (150 items)!" and announces 150 items to everyone.
        int stacksRemoved = result[0];
        int itemsRemoved = result[1];

        ctx.getSource().sendSystemMessage(Component.literal(PREFIX
            + "Rimossi " + stacksRemoved + " stack (" + itemsRemoved + " items)!")
            .withStyle(ChatFormatting.GREEN));

        // Annuncio finale
        server.getPlayerList().broadcastSystemMessage(
            Component.literal("[ClearLag] Rimossi " + itemsRemoved + " items a terra!")
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD), false);

        return 1;
    }

    /**
     * Shows the looked-at spawner's position, dimension, mob type, stack size and the timing and
     * range values from its saved NBT. It then runs a few sanity checks on those values. The
     * checks mirror what fixspawner is suggested to repair.
     */
    private static int handleDebug(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // getPlayer needs a player source; consoles and command blocks are rejected here with
        // return 0.
        if (!source.isPlayer()) {
            source.sendSystemMessage(Component.literal("Questo comando puo essere usato solo da un giocatore!")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        // Reach is fixed at 10 blocks; a block farther away yields a MISS result.
        BlockHitResult hitResult = getTargetBlock(player, 10);
        // The null check guards the cast result; a MISS means the ray found no block in range.
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        BlockPos pos = hitResult.getBlockPos();
        ServerLevel level = player.serverLevel();

        // A hit on any other block type gets the same message as a miss, so the player is not told
        // which case occurred.
        if (!level.getBlockState(pos).is(Blocks.SPAWNER)) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        SpawnerDataManager sdm = mod.getSpawnerDataManager();
        // The stack size comes from the mod's own data manager, not from the spawner NBT, so it is
        // shown even though vanilla stores no such value.
        int stackSize = sdm.getStackSize(level, pos);

        // Ottiene proprieta
        BlockEntity be = level.getBlockEntity(pos);
        EntityType<?> mobType = EntityType.PIG;
        // If no spawner block entity exists at the position, nothing is printed and the command
        // still returns 1.
        if (be instanceof SpawnerBlockEntity spawnerBE) {
            mobType = mod.getSpawnerEntityType(spawnerBE, level);
            // Serialises the block entity to read vanilla spawner fields by key. A missing key
            // reads as 0 with getShort, so those values would then trip the diagnostics below.
            CompoundTag nbt = spawnerBE.saveWithId(level.registryAccess());
            short delay = nbt.getShort("Delay");
            short minDelay = nbt.getShort("MinSpawnDelay");
            short maxDelay = nbt.getShort("MaxSpawnDelay");
            short spawnCount = nbt.getShort("SpawnCount");
            short maxNearby = nbt.getShort("MaxNearbyEntities");
            short playerRange = nbt.getShort("RequiredPlayerRange");
            short spawnRange = nbt.getShort("SpawnRange");

            source.sendSystemMessage(Component.empty());
            source.sendSystemMessage(Component.literal("======= Debug Spawner =======").withStyle(ChatFormatting.GOLD));
            source.sendSystemMessage(Component.literal("Posizione: " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ())
                .withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Mondo: " + level.dimension().location()).withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Tipo mob: " + BuiltInRegistries.ENTITY_TYPE.getKey(mobType))
                .withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Stack size: " + stackSize + (stackSize > 1 ? " (stackato)" : " (singolo)"))
                .withStyle(stackSize > 1 ? ChatFormatting.GREEN : ChatFormatting.WHITE));
            // A delay of 0 is annotated as ready to spawn. Only negative delays are flagged as a
            // problem below.
            source.sendSystemMessage(Component.literal("Delay: " + delay + " ticks" + (delay == 0 ? " (pronto a spawnare)" : ""))
                .withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Min/Max delay: " + minDelay + "/" + maxDelay)
                .withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Spawn count: " + spawnCount).withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Max nearby entities: " + maxNearby).withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Player range: " + playerRange).withStyle(ChatFormatting.GRAY));
            source.sendSystemMessage(Component.literal("Spawn range: " + spawnRange).withStyle(ChatFormatting.GRAY));

            // Diagnostica
            int problems = 0;
            source.sendSystemMessage(Component.empty());
            source.sendSystemMessage(Component.literal("Diagnostica:").withStyle(ChatFormatting.YELLOW));
            // Each failing check prints one red line and increments problems. The checks are
            // independent, so several can fire at once.
            if (delay < 0) {
                source.sendSystemMessage(Component.literal(" [!] Delay negativo!").withStyle(ChatFormatting.RED));
                problems++;
            }
            if (minDelay <= 0) {
                source.sendSystemMessage(Component.literal(" [!] MinSpawnDelay invalido!").withStyle(ChatFormatting.RED));
                problems++;
            }
            // Flags a non-positive maximum or an inverted range, e.g. min 200 with max 100 is
            // reported even though both are positive.
            if (maxDelay <= 0 || maxDelay < minDelay) {
                source.sendSystemMessage(Component.literal(" [!] MaxSpawnDelay invalido!").withStyle(ChatFormatting.RED));
                problems++;
            }
            if (spawnCount <= 0) {
                source.sendSystemMessage(Component.literal(" [!] SpawnCount invalido!").withStyle(ChatFormatting.RED));
                problems++;
            }
            if (maxNearby <= 0) {
                source.sendSystemMessage(Component.literal(" [!] MaxNearbyEntities troppo basso!").withStyle(ChatFormatting.RED));
                problems++;
            }
            // With one or more problems, the summary shows the count and points the user at the
            // repair subcommand.
            if (problems == 0) {
                source.sendSystemMessage(Component.literal(" Nessun problema rilevato").withStyle(ChatFormatting.GREEN));
            } else {
                source.sendSystemMessage(Component.literal(" " + problems + " problema(i) rilevato(i)").withStyle(ChatFormatting.RED));
                source.sendSystemMessage(Component.literal(" Prova: /cobblestacker fixspawner").withStyle(ChatFormatting.YELLOW));
            }
            source.sendSystemMessage(Component.literal("==============================").withStyle(ChatFormatting.GOLD));
            source.sendSystemMessage(Component.empty());
        }
        return 1;
    }

    /**
     * Uses the same player, ray-pick and spawner checks as handleDebug, then asks the data manager
     * to reset the spawner's properties. The stack size is not changed.
     */
    private static int handleFixSpawner(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!source.isPlayer()) {
            source.sendSystemMessage(Component.literal("Questo comando puo essere usato solo da un giocatore!")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        BlockHitResult hitResult = getTargetBlock(player, 10);
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        BlockPos pos = hitResult.getBlockPos();
        ServerLevel level = player.serverLevel();

        if (!level.getBlockState(pos).is(Blocks.SPAWNER)) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        // The stack size is read before the repair and echoed afterwards, so the message shows the
        // value the spawner had when the command ran.
        int stackSize = mod.getSpawnerDataManager().getStackSize(level, pos);

        // Ripara le proprieta dello spawner
        mod.getSpawnerDataManager().fixSpawnerProperties(level, pos);

        source.sendSystemMessage(Component.literal(PREFIX + "Spawner riparato!").withStyle(ChatFormatting.GREEN));
        source.sendSystemMessage(Component.literal("  Stack size: " + stackSize).withStyle(ChatFormatting.GRAY));
        source.sendSystemMessage(Component.literal("  Proprieta ripristinate ai valori di default.")
            .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Sets the stored stack size of the spawner in view and syncs its hologram to match. Argument
     * parsing has already limited amount to 1–64.
     */
    private static int handleSetStack(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!source.isPlayer()) {
            source.sendSystemMessage(Component.literal("Questo comando puo essere usato solo da un giocatore!")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        int newStack = IntegerArgumentType.getInteger(ctx, "amount");
        CobbleStackerMod mod = CobbleStackerMod.getInstance();

        // The effective upper bound is the lower of 64 and the configured maximum. With a config
        // maximum of 16, amount 32 is rejected here, while 64 would only pass if the config
        // allowed it. This check runs before the ray-pick, so a bad amount is reported even when
        // no spawner is in view.
        if (newStack > mod.getConfig().getSpawnerMaxStackSize()) {
            source.sendSystemMessage(Component.literal(PREFIX + "Stack deve essere tra 1 e " + mod.getConfig().getSpawnerMaxStackSize())
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        ServerPlayer player = source.getPlayer();
        BlockHitResult hitResult = getTargetBlock(player, 10);
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        BlockPos pos = hitResult.getBlockPos();
        ServerLevel level = player.serverLevel();

        if (!level.getBlockState(pos).is(Blocks.SPAWNER)) {
            source.sendSystemMessage(Component.literal(PREFIX + "Guarda uno spawner! (entro 10 blocchi)")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The stored size is written first, then the display follows. Sizes above 1 get an updated
        // hologram with the new number, and a size of 1 removes any existing hologram, matching
        // the stacked/single split used in debug.
        mod.getSpawnerDataManager().setStackSize(level, pos, newStack);
        if (newStack > 1) {
            mod.updateSpawnerHologram(level, pos, newStack);
        } else {
            mod.removeSpawnerHologram(level, pos);
        }

        source.sendSystemMessage(Component.literal(PREFIX + "Stack spawner impostato a " + newStack)
            .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Casts the generic pick result to a block hit. The arguments are partial tick 0 and fluids
     * not targeted, so the ray passes through water and lava surfaces. Callers handle a MISS-typed
     * result as no target.
     */
    private static BlockHitResult getTargetBlock(ServerPlayer player, int maxDistance) {
        return (BlockHitResult) player.pick(maxDistance, 0, false);
    }
}
