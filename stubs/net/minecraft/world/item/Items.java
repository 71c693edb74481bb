// Plain stand-in for Minecraft's Items: the small item registry of the stand-in host.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Registers thirteen items under the default namespace when the class loads, each with its stack
 * size; the four spawn eggs each name their entity type.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(64));
    public static final Item SPAWNER = register("spawner", new Item(64));
    public static final Item NAME_TAG = register("name_tag", new Item(64));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(1));
    public static final Item COBBLESTONE = register("cobblestone", new Item(64));
    public static final Item DIAMOND = register("diamond", new Item(64));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(64));
    public static final Item BONE = register("bone", new Item(64));
    public static final Item SHULKER_BOX = register("shulker_box", new Item(1));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new SpawnEggItem(EntityType.ZOMBIE));
    public static final Item SKELETON_SPAWN_EGG = register("skeleton_spawn_egg", new SpawnEggItem(EntityType.SKELETON));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(EntityType.PIG));
    public static final Item COW_SPAWN_EGG = register("cow_spawn_egg", new SpawnEggItem(EntityType.COW));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
