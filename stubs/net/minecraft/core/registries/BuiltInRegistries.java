// Plain stand-in for Minecraft's BuiltInRegistries: the entity type and item registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // Like the game's bootstrap: the vanilla entries register themselves as their classes load.
        for (Class<?> vanilla : new Class<?>[]{EntityType.class, Items.class}) {
            try {
                Class.forName(vanilla.getName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
