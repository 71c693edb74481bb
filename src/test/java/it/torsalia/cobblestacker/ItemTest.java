/*
 * Exercises item stacking through the console host. Each test drops items with the drop command
 * and advances ticks so a merge pass runs, then compares the tracked amounts from ItemStackManager
 * with the entities' real counts, names and name visibility. config() rewrites the JSON and
 * reloads it, so the rules it sets apply to the drops that follow it.
 */
package it.torsalia.cobblestacker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.torsalia.cobblestacker.managers.ItemStackManager;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** JOBS.md 25-28: item merging, name visibility, auto clear and stacked pickups. */
class ItemTest extends HostTest {

    ItemStackManager items() {
        return CobbleStackerMod.getInstance().getItemStackManager();
    }

    List<Integer> amounts() {
        // Sorted ascending so the assertions do not depend on entity order; for example, 64 + 64
        // merged under a limit of 100 always reads as [28, 100].
        return entities(ItemEntity.class).stream().map(items()::getStackAmount).sorted().toList();
    }

    @Test
    void droppedItemsMergeIntoOneTrackedStack() {
        // The 200 cobblestone become one entity tracked as 200, while its real ItemStack holds 64,
        // the vanilla limit; the name shows the tracked figure.
        run("drop cobblestone 200 5 64 5", "tick 1");
        ItemEntity stack = entities(ItemEntity.class).get(0);
        assertEquals(List.of(200), amounts());
        assertEquals(64, stack.getItem().getCount());
        assertEquals("§f200x §eCobblestone", stack.getCustomName().getString());
        assertTrue(stack.isCustomNameVisible());

        run("drop cobblestone 10 5 64 5", "tick 1");
        assertEquals(List.of(210), amounts());
        stack = entities(ItemEntity.class).get(0);
        // After the reset, the tracked amount falls back to the 64 the entity really holds rather
        // than the 210 it tracked.
        assertTrue(run("cbs clear item").contains("Tutti gli items sono stati unstackati!"));
        assertNull(stack.getCustomName());
        assertEquals(64, items().getStackAmount(stack));
    }

    @Test
    void mergeRules() {
        ItemStack named = new ItemStack(Items.COBBLESTONE, 5);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Special"));
        level.addFreshEntity(new ItemEntity(level, 5, 64, 5, named));
        run("drop cobblestone 5 5 64 5", "drop shulker_box 1 5 64 5", "drop shulker_box 1 5 64 5", "tick 1");
        // The custom-named stack stays apart from the plain 5, and the two single shulker boxes
        // stay apart too, which gives 1, 1, 5, 5.
        assertEquals(List.of(1, 1, 5, 5), amounts());

        for (ItemEntity item : entities(ItemEntity.class)) item.discard();
        config("\"itemBlacklist\": [\"minecraft:bone\"], \"itemMaxStackSize\": 100");
        run("drop bone 5 -5 64 5", "drop bone 5 -5 64 5", "drop cobblestone 64 5 64 5", "drop cobblestone 64 5 64 5", "tick 1");
        // The blacklisted bones keep 5 and 5, and 64 + 64 = 128 cobblestone over a limit of 100
        // split into 100 and 28.
        assertEquals(List.of(5, 5, 28, 100), amounts());

        config("\"itemWorldBlacklist\": [\"minecraft:overworld\"]");
        for (ItemEntity item : entities(ItemEntity.class)) item.discard();
        run("drop diamond 5 5 64 5", "drop diamond 5 5 64 5", "tick 1");
        assertEquals(List.of(5, 5), amounts());
    }

    @Test
    void namesShowOnlyWithinTheStackRadius() {
        config("\"itemNametagAlwaysVisible\": false");
        // The drop lies at x 20; teleporting to x 17 puts the player 3 blocks away, inside the
        // radius, and that turns the name on.
        run("drop cobblestone 100 20 64 0", "tick 10");
        ItemEntity stack = entities(ItemEntity.class).get(0);
        assertEquals("§f100x §eCobblestone", stack.getCustomName().getString());
        assertFalse(stack.isCustomNameVisible());
        run("tp 17 64 0", "tick 10");
        assertTrue(stack.isCustomNameVisible());
    }

    @Test
    void autoClearRemovesOldBigStacksOnly() {
        run("drop cobblestone 100 5 64 5", "drop diamond 10 -5 64 5", "drop bone 1 0 64 -5", "tick 40");
        assertEquals(3, entities(ItemEntity.class).size());

        // With autoClearTime 0, the next 40 ticks remove the 100-item stack and leave the 10
        // diamonds and the single bone.
        config("\"autoClearTime\": 0");
        run("tick 40");
        assertEquals(List.of(1, 10), amounts());
    }

    @Test
    void pickupHandsOverTheWholeTrackedAmount() {
        run("drop cobblestone 200 5 64 5", "tick 1");
        ItemEntity stack = entities(ItemEntity.class).get(0);
        run("pickup " + stack.getId());
        assertFalse(stack.isAlive());
        // 200 = 3 × 64 + 8, so slots 0 to 2 fill and slot 3 holds the last 8.
        assertTrue(run("inventory").contains("slot 3: minecraft:cobblestone x8"));

        // Slots 0 to 34 hold pickaxes, which leaves one free slot out of 36. Picking up 100 moves
        // 64 into it and leaves 36 on the ground, still tracked and named, with a real count of
        // 36.
        for (int slot = 0; slot < 35; slot++) host.player.getInventory().setItem(slot, new ItemStack(Items.DIAMOND_PICKAXE));
        run("drop cobblestone 100 5 64 5", "tick 1");
        stack = entities(ItemEntity.class).get(0);
        run("pickup " + stack.getId());
        assertEquals(List.of(36), amounts());
        assertEquals("§f36x §eCobblestone", stack.getCustomName().getString());
        assertEquals(36, stack.getItem().getCount());

        host.player.getInventory().setItem(0, ItemStack.EMPTY);
        // id() reads the entity id that the drop line prints; the single bone goes into the freed
        // slot 0.
        run("pickup " + id(run("drop bone 1 0 64 0")));
        assertTrue(run("inventory").contains("slot 0: minecraft:bone x1"));
    }
}
