// Plain stand-in for Minecraft's dedicated server launcher: loads the mods named in its arguments
// as FML does, starts the server, lets the player join at 0 64 0 as op, then runs console lines
// from standard input until "stop" or the end of input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

public class Main {
    public final MinecraftServer server = new MinecraftServer();
    public final ServerPlayer player;

    /** Starts a server on the loaded mods and lets the player join. */
    public Main() {
        server.start();
        player = new ServerPlayer(server.overworld());
        player.setPos(0, 64, 0);
        player.setPermissionLevel(4);
        server.getPlayerList().placeNewPlayer(player);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        List<String> mods = new ArrayList<>();
        // Only --gameDir is read here, and every other argument names a mod to load; the game's
        // launcher has its own options and FML finds mods in the mods folder.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[++i]);
            } else {
                mods.add(args[i]);
            }
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        ModLoader.loadMods(mods);
        Main host = new Main();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Only the line stop or end of input ends the loop here; the real console runs stop as a
        // command like any other.
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            host.run(line);
        }
        host.server.stop();
    }

    /** Runs one console line (see the README for the list). */
    public void run(String line) {
        line = line.stripLeading();
        String[] w = line.trim().split("\\s+");
        ServerLevel level = player.serverLevel();
        try {
            // Each word before the default branch is a console verb of this host; the real server
            // console sends every line to the command dispatcher.
            switch (w[0]) {
                case "" -> { }
                case "complete" -> System.out.println(String.join(", ", server.getCommands().getDispatcher()
                        .getCompletionSuggestions(line.replaceFirst("^complete ?", ""), player.createCommandSourceStack())
                        .join().getList()));
                case "tick" -> {
                    // The server advances only when told here, one tick per call; the real server
                    // ticks by itself, twenty times a second.
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) server.tickServer();
                }
                case "summon" -> {
                    Entity entity = EntityType.byString(w[1]).map(type -> (Entity) type.create(level))
                            .orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + w[1]));
                    entity.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    level.addFreshEntity(entity);
                    System.out.println("Summoned " + w[1] + " with id " + entity.getId());
                }
                case "drop" -> {
                    Item item = item(w[1]);
                    for (int left = Integer.parseInt(w[2]); left > 0; ) {
                        ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
                        left -= stack.getCount();
                        ItemEntity entity = new ItemEntity(level, Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                                Double.parseDouble(w[5]), stack);
                        level.addFreshEntity(entity);
                        System.out.println("Dropped " + stack.getCount() + " " + w[1] + " with id " + entity.getId());
                    }
                }
                case "setblock" -> {
                    BlockPos pos = pos(w, 1);
                    level.setBlock(pos, switch (w[4]) {
                        case "spawner" -> Blocks.SPAWNER.defaultBlockState();
                        case "stone" -> Blocks.STONE.defaultBlockState();
                        case "air" -> Blocks.AIR.defaultBlockState();
                        default -> throw new IllegalArgumentException("Unknown block: " + w[4]);
                    });
                    if (w.length > 5 && level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
                        spawner.getSpawner().setEntityId(EntityType.byString(w[5])
                                .orElseThrow(() -> new IllegalArgumentException("Unknown entity: " + w[5])));
                    }
                }
                case "data" -> {
                    BlockPos pos = pos(w, 3);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (blockEntity == null) throw new IllegalArgumentException("The target block is not a block entity");
                    CompoundTag tag = blockEntity.saveWithId(server.registryAccess());
                    // Only flat short values are read here, such as {Delay:20s}; the game's data
                    // command parses full SNBT of any tag type.
                    for (String pair : w[6].replaceAll("[{}]", "").split(",")) {
                        String[] keyValue = pair.split(":");
                        tag.putShort(keyValue[0], Short.parseShort(keyValue[1].replaceAll("[sS]$", "")));
                    }
                    level.setBlockEntity(BlockEntity.loadStatic(pos, level.getBlockState(pos), tag, server.registryAccess()));
                }
                case "unload" -> level.unloadChunk(new ChunkPos(Integer.parseInt(w[1]) >> 4, Integer.parseInt(w[2]) >> 4));
                case "load" -> level.getChunk(new ChunkPos(Integer.parseInt(w[1]) >> 4, Integer.parseInt(w[2]) >> 4));
                case "tp" -> player.setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "look" -> player.lookAt(new Vec3(Double.parseDouble(w[1]) + 0.5, Double.parseDouble(w[2]) + 0.5,
                        Double.parseDouble(w[3]) + 0.5));
                case "hold" -> hold(line, w);
                case "use" -> player.useItemOn(pos(w, 1));
                case "break" -> player.destroyBlock(pos(w, 1));
                case "interact" -> player.interactOn(entity(w[1]), InteractionHand.MAIN_HAND);
                case "kill" -> ((LivingEntity) entity(w[1])).kill();
                case "pickup" -> ((ItemEntity) entity(w[1])).playerTouch(player);
                case "gamemode" -> player.setCreative(w[1].equals("creative"));
                case "op" -> player.setPermissionLevel(4);
                case "deop" -> player.setPermissionLevel(0);
                case "entities" -> server.getAllLevels().forEach(each -> each.getAllEntities().forEach(this::printEntity));
                case "inventory" -> {
                    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                        ItemStack stack = player.getInventory().getItem(slot);
                        if (!stack.isEmpty()) System.out.println("slot " + slot + ": " + describe(stack));
                    }
                }
                // A line starting with a slash runs as the player here; the real console runs
                // every line, slash or not, as the server.
                default -> server.getCommands().performPrefixedCommand(
                        line.startsWith("/") ? player.createCommandSourceStack() : server.createCommandSourceStack(), line);
            }
        } catch (RuntimeException e) {
            System.out.println("Bad console line '" + line + "': " + e.getMessage());
        }
    }

    private void hold(String line, String[] w) {
        ItemStack stack = new ItemStack(item(w[1]), w.length > 2 && w[2].matches("\\d+") ? Integer.parseInt(w[2]) : 1);
        if (List.of(w).contains("silk_touch")) {
            stack.set(DataComponents.ENCHANTMENTS, Map.of(server.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(Enchantments.SILK_TOUCH).orElseThrow(), 1));
        }
        int named = line.indexOf(" named ");
        if (named >= 0) stack.set(DataComponents.CUSTOM_NAME, Component.literal(line.substring(named + 7)));
        player.getInventory().setItem(0, stack);
    }

    private void printEntity(Entity entity) {
        if (entity == player) return;
        Component name = entity.getCustomName();
        StringBuilder out = new StringBuilder(String.format("%d %s %.1f %.1f %.1f name=%s visible=%s", entity.getId(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ(),
                name == null ? "-" : "\"" + name.getString() + "\"", entity.isCustomNameVisible()));
        if (entity.isInvulnerable()) out.append(" invulnerable");
        if (entity instanceof ItemEntity item) out.append(" ").append(describe(item.getItem()));
        if (entity instanceof ExperienceOrb orb) out.append(" value=").append(orb.getValue());
        System.out.println(out);
    }

    private static String describe(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount()
                + (name == null ? "" : " named \"" + name.getString() + "\"");
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
    }

    private Entity entity(String id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(Integer.parseInt(id));
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("No entity with id " + id);
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }
}
