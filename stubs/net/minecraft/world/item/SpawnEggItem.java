// Plain stand-in for Minecraft's SpawnEggItem: an item that names an entity type.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type) {
        super(64);
        this.type = type;
    }

    public EntityType<?> getType(ItemStack stack) {
        return type;
    }
}
