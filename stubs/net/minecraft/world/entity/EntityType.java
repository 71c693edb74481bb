// Plain stand-in for Minecraft's EntityType: how to create an entity, its size, and the loot and
// experience it drops on death.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<ServerPlayer> PLAYER = register("player", null, 0.6f, 1.8f);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    /**
     * This null factory makes create give null for items and orbs here, whereas the game builds
     * them, and only PLAYER gives null.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", null, 0.5f, 0.5f);
    public static final EntityType<LivingEntity> ZOMBIE =
            register("zombie", LivingEntity::new, 0.6f, 1.95f).loot(() -> Items.ROTTEN_FLESH, 2, 5);
    public static final EntityType<LivingEntity> SKELETON =
            register("skeleton", LivingEntity::new, 0.6f, 1.99f).loot(() -> Items.BONE, 2, 5);
    public static final EntityType<AgeableMob> PIG = register("pig", AgeableMob::new, 0.9f, 0.9f).loot(null, 0, 2);
    public static final EntityType<AgeableMob> COW = register("cow", AgeableMob::new, 0.9f, 1.4f).loot(null, 0, 2);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, 0.9f, 1.3f);
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, 0.52f, 0.52f);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6f, 1.7f);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6f, 0.85f);
    public static final EntityType<Cat> CAT = register("cat", Cat::new, 0.6f, 0.7f);
    public static final EntityType<Horse> HORSE = register("horse", Horse::new, 1.4f, 1.6f);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, 0.4f, 0.5f);
    public static final EntityType<Fox> FOX = register("fox", Fox::new, 0.6f, 0.7f);
    public static final EntityType<Axolotl> AXOLOTL = register("axolotl", Axolotl::new, 0.75f, 0.42f);
    public static final EntityType<LivingEntity> ENDER_DRAGON = register("ender_dragon", LivingEntity::new, 16f, 8f);
    public static final EntityType<LivingEntity> WITHER = register("wither", LivingEntity::new, 0.9f, 3.5f);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    Supplier<Item> lootItem;
    int lootCount;
    int experience;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id),
                new EntityType<>(factory, width, height));
    }

    /**
     * The drop is one fixed stack plus fixed experience; the game rolls drops from the mob's loot
     * table. Types never given loot drop nothing and give 0 experience.
     */
    private EntityType<T> loot(Supplier<Item> item, int count, int experience) {
        this.lootItem = item;
        this.lootCount = count;
        this.experience = experience;
        return this;
    }

    public static Optional<EntityType<?>> byString(String id) {
        // parse is used here where the game uses tryParse, so a malformed id fails in parse
        // instead of giving an empty Optional.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id));
    }

    /** Null for the types that are not summoned (players, items, orbs), as in the game. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
