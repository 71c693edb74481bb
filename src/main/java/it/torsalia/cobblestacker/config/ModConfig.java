/*
 * Holds the mod's settings as public fields with defaults, read from and written back to
 * cobblestacker.json in the loader's config directory through Gson. load() parses the file and
 * falls back to a fresh default instance when the file is absent, parses to null or throws. It
 * then builds the transient lookup sets and saves, so the file on disk gains any fields it lacked.
 * The list options are exposed only as HashSet caches, which the getters build lazily for an
 * instance that never went through load().
 */
package it.torsalia.cobblestacker.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.torsalia.cobblestacker.CobbleStackerMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    /**
     * Pretty printing writes one field per line, so the saved file stays readable when edited by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Options mobs
    public boolean mobEnabled = true;
    public int mobStackRadius = 10;
    public int mobMaxStackSize = 64;
    public int mobStackInterval = 100;
    public boolean mobNametagEnabled = true;
    public String mobNametagFormat = "&7x&f{amount} &e{type}";
    public int mobNametagVisibleDistance = 0;
    public boolean mobNametagPreventStack = true;
    public boolean mobOnlySpawnerStack = true;
    public String mobDeathBehavior = "KILL_ONE";
    public boolean mobMultiplyDrops = true;
    public boolean mobMultiplyExp = true;
    /**
     * Arrays.asList gives a fixed-size list; lookups go through the HashSet copy made in
     * initCaches, not this list.
     */
    public List<String> mobBlacklist = Arrays.asList(
            "minecraft:villager",
            "minecraft:iron_golem",
            "minecraft:snow_golem",
            "minecraft:wolf",
            "minecraft:cat",
            "minecraft:parrot",
            "minecraft:horse",
            "minecraft:donkey",
            "minecraft:mule",
            "minecraft:llama"
    );
    public List<String> mobWorldBlacklist = new ArrayList<>();

    // Options item
    public boolean itemEnabled = true;
    /**
     * Radius in blocks by which an item's bounding box is inflated when looking for merge
     * partners; zero or less turns merging off in tryStackNearby. ItemStackManager also squares it
     * as the nametag visibility distance.
     */
    public int itemStackRadius = 5;
    /**
     * Cap on the logical amount one item entity can hold after merging; the visible ItemStack
     * count is still clamped to the item's own max stack size.
     */
    public int itemMaxStackSize = 1024;
    public int itemStackInterval = 40;
    public boolean itemNametagEnabled = true;
    public String itemNametagFormat = "&f{amount}x &e{type}";
    /**
     * When true, stacked item nametags show at any distance and updateNametagVisibility returns at
     * once.
     */
    public boolean itemNametagAlwaysVisible = true;
    public List<String> itemBlacklist = new ArrayList<>();
    /**
     * Matched in isStackable against the dimension id string, for example minecraft:the_nether.
     */
    public List<String> itemWorldBlacklist = new ArrayList<>();

    // Auto clear options
    public boolean autoClearEnabled = true;
    /**
     * Seconds; processAutoClear multiplies by 1000, so 300 clears eligible stacks 300000 ms after
     * the manager first tracked them.
     */
    public int autoClearTime = 300;
    /**
     * Both auto clear and forceClear skip entities whose amount is below this, so the default of 2
     * leaves single items on the ground.
     */
    public int autoClearMinStack = 2;
    /**
     * Registry ids that auto clear and forceClear never remove, whatever their amount or age.
     */
    public List<String> autoClearWhitelist = Arrays.asList(
            "minecraft:diamond",
            "minecraft:emerald",
            "minecraft:netherite_ingot",
            "minecraft:nether_star",
            "minecraft:elytra",
            "minecraft:totem_of_undying"
    );

    // Spawner options
    public boolean spawnerEnabled = true;
    public int spawnerMaxStackSize = 16;
    public boolean spawnerDropStack = true;
    // Spawner get entities option
    public int spawnerMaxNearbyEntities = 16;
    public List<String> ignoredNamespaces = Arrays.asList("cobblemon");

    public boolean debugSpawnerSpawn = false;
    public boolean debugSpawnerLoad = false;

    //Cache
    private transient Set<String> mobBlacklistSet;
    private transient Set<String> mobWorldBlacklistSet;
    private transient Set<String> itemBlacklistSet;
    private transient Set<String> itemWorldBlacklistSet;
    private transient Set<String> autoClearWhitelistSet;
    private transient Set<String> ignoredNamespacesSet;

    /**
     * Rebuilds all six sets from the current list fields; lists edited after this call are not
     * seen until it runs again.
     */
    private void initCaches() {
        mobBlacklistSet = new HashSet<>(mobBlacklist);
        mobWorldBlacklistSet = new HashSet<>(mobWorldBlacklist);
        itemBlacklistSet = new HashSet<>(itemBlacklist);
        itemWorldBlacklistSet = new HashSet<>(itemWorldBlacklist);
        autoClearWhitelistSet = new HashSet<>(autoClearWhitelist);
        ignoredNamespacesSet = new HashSet<>(ignoredNamespaces);
        // cobblemon is always ignored, whatever the config file says
        ignoredNamespacesSet.add("cobblemon");
    }

    /**
     * Gson builds the instance through the no-argument constructor, so keys missing from the file
     * keep the defaults declared above.
     */
    public static ModConfig load() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path configFile = configDir.resolve("cobblestacker.json");
        ModConfig config;
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                config = GSON.fromJson(reader, ModConfig.class);
                // Gson returns null for an empty file, which would otherwise leave config null at
                // the initCaches call.
                if (config == null) config = new ModConfig();
            } catch (Exception e) {
                CobbleStackerMod.LOGGER.error("Errore caricamento config, uso valori default: " + e.getMessage());
                config = new ModConfig();
            }
        } else {
            config = new ModConfig();
        }
        config.initCaches();
        // Writing back adds any option the existing file lacked and normalises its layout.
        config.save();
        return config;
    }

    /**
     * Overwrites the whole file with the current field values; an I/O failure is only logged and
     * the in-memory values stay as they are.
     */
    public void save() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path configFile = configDir.resolve("cobblestacker.json");
        try (Writer writer = Files.newBufferedWriter(configFile)) {
            GSON.toJson(this, writer);
        } catch (IOException e) {
            CobbleStackerMod.LOGGER.error("Errore salvataggio config: " + e.getMessage());
        }
    }

    public boolean isMobStackingEnabled() { return mobEnabled; }
    public int getMobStackRadius() { return mobStackRadius; }
    public int getMobMaxStackSize() { return mobMaxStackSize; }
    public int getMobStackInterval() { return mobStackInterval; }
    public boolean isMobNametagEnabled() { return mobNametagEnabled; }
    public String getMobNametagFormat() { return mobNametagFormat; }
    public int getMobNametagVisibleDistance() { return mobNametagVisibleDistance; }
    public boolean isMobNametagPreventStack() { return mobNametagPreventStack; }
    public boolean isMobOnlySpawnerStack() { return mobOnlySpawnerStack; }
    public String getMobDeathBehavior() { return mobDeathBehavior; }
    public boolean isMobMultiplyDrops() { return mobMultiplyDrops; }
    public boolean isMobMultiplyExp() { return mobMultiplyExp; }
    /**
     * Each set getter rebuilds every cache when its own one is null; the returned set is the live
     * cache, not a copy.
     */
    public Set<String> getMobBlacklist() {
        if (mobBlacklistSet == null) initCaches();
        return mobBlacklistSet;
    }
    public Set<String> getMobWorldBlacklist() {
        if (mobWorldBlacklistSet == null) initCaches();
        return mobWorldBlacklistSet;
    }

    public boolean isItemStackingEnabled() { return itemEnabled; }
    public int getItemStackRadius() { return itemStackRadius; }
    public int getItemMaxStackSize() { return itemMaxStackSize; }
    public int getItemStackInterval() { return itemStackInterval; }
    public boolean isItemNametagEnabled() { return itemNametagEnabled; }
    public String getItemNametagFormat() { return itemNametagFormat; }
    public boolean isItemNametagAlwaysVisible() { return itemNametagAlwaysVisible; }
    public Set<String> getItemBlacklist() {
        if (itemBlacklistSet == null) initCaches();
        return itemBlacklistSet;
    }
    public Set<String> getItemWorldBlacklist() {
        if (itemWorldBlacklistSet == null) initCaches();
        return itemWorldBlacklistSet;
    }

    public boolean isAutoClearEnabled() { return autoClearEnabled; }
    public int getAutoClearTime() { return autoClearTime; }
    public int getAutoClearMinStack() { return autoClearMinStack; }
    public Set<String> getAutoClearWhitelist() {
        if (autoClearWhitelistSet == null) initCaches();
        return autoClearWhitelistSet;
    }

    public boolean isSpawnerStackingEnabled() { return spawnerEnabled; }
    public int getSpawnerMaxStackSize() { return spawnerMaxStackSize; }
    public boolean isSpawnerDropStack() { return spawnerDropStack; }
    public int getSpawnerMaxNearbyEntities() { return spawnerMaxNearbyEntities; }
    public Set<String> getIgnoredNamespaces() {
        if (ignoredNamespacesSet == null) initCaches();
        return ignoredNamespacesSet;
    }
}
