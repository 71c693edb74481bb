// Plain stand-in for Minecraft's Inventory: 36 slots; add() merges into matching stacks, then fills
// free slots, and shrinks the given stack by what it took.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getContainerSize() {
        return items.length;
    }

    /** True when the whole stack was taken. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < items.length && !stack.isEmpty(); slot++) {
                ItemStack held = items[slot];
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                    held.setCount(held.getCount() + moved);
                    stack.shrink(moved);
                } else if (pass == 1 && held.isEmpty()) {
                    ItemStack placed = stack.copy();
                    placed.setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
                    items[slot] = placed;
                    stack.shrink(placed.getCount());
                }
            }
        }
        return stack.isEmpty();
    }
}
