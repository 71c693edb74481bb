// Plain stand-in for Minecraft's Item: an item kind with its max stack size.
package net.minecraft.world.item;

public class Item {
    final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }
}
