/*
 * Checks the stacked-spawner features from the player's side: commands aimed at the block the
 * player looks at, spawner items merged by use, breaking, spawn eggs, spawning of stacked mobs,
 * chunk-load handling, and the timed repair and save. Sizes are read from SpawnerDataManager and
 * spawner fields from the saved NBT. Holograms are read as the custom names of the armor stands in
 * the level.
 */
package it.torsalia.cobblestacker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.torsalia.cobblestacker.managers.MobStackManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** JOBS.md 10-12 and 14-19: spawner commands, stacking, breaking, eggs, spawns, chunk loads, repair and save. */
class SpawnerTest extends HostTest {
    /**
     * The spawner position that most tests place with "setblock 3 64 0".
     */
    static final BlockPos POS = new BlockPos(3, 64, 0);

    int size(BlockPos pos) {
        return CobbleStackerMod.getInstance().getSpawnerDataManager().getStackSize(level, pos);
    }

    CompoundTag spawnerTag(BlockPos pos) {
        // Reads the block entity as saved NBT, so Delay, SpawnCount and the spawn data id can be
        // checked after a repair or a type change.
        return level.getBlockEntity(pos).saveWithId(level.registryAccess());
    }

    List<String> holograms() {
        return entities(ArmorStand.class).stream().map(stand -> stand.getCustomName().getString()).toList();
    }

    @Test
    void debugFixAndSetStackTargetTheLookedAtSpawner() {
        // Delay -5 and SpawnCount 0 are the two problems debug must report; the stone at 0 64 3
        // gives a block to look at that is not a spawner.
        run("setblock 3 64 0 spawner zombie", "setblock 0 64 3 stone", "data merge block 3 64 0 {Delay:-5,SpawnCount:0}");
        String debug = run("look 3 64 0", "/cbs debug");
        assertTrue(debug.contains("Posizione: 3, 64, 0"));
        assertTrue(debug.contains("Mondo: minecraft:overworld"));
        assertTrue(debug.contains("Tipo mob: minecraft:zombie"));
        assertTrue(debug.contains(" [!] Delay negativo!"));
        assertTrue(debug.contains(" [!] SpawnCount invalido!"));
        assertTrue(debug.contains(" 2 problema(i) rilevato(i)"));

        // The repair writes Delay 200 and SpawnCount 4, after which debug reports no problem.
        assertTrue(run("/cbs fixspawner").contains("Spawner riparato!"));
        assertEquals(200, spawnerTag(POS).getShort("Delay"));
        assertEquals(4, spawnerTag(POS).getShort("SpawnCount"));
        assertTrue(run("/cbs debug").contains(" Nessun problema rilevato"));

        // The command accepts 1 to 16. A size of 16 shows as a hologram, and size 1 removes it.
        assertTrue(run("/cbs setstack 17").contains("Stack deve essere tra 1 e 16"));
        assertTrue(run("/cbs setstack 16").contains("Stack spawner impostato a 16"));
        assertEquals(List.of("Zombie Spawner x16"), holograms());
        run("/cbs setstack 1");
        assertEquals(1, size(POS));
        assertEquals(List.of(), holograms());

        // Each command fails when the player looks at the stone or toward 0 90 0, and the console
        // form without the slash is refused as player-only; none of them changes the size.
        for (String command : List.of("/cbs debug", "/cbs fixspawner", "/cbs setstack 2")) {
            assertTrue(run("look 0 64 3", command).contains("Guarda uno spawner! (entro 10 blocchi)"));
            assertTrue(run("look 0 90 0", command).contains("Guarda uno spawner! (entro 10 blocchi)"));
            assertTrue(run(command.substring(1)).contains("Questo comando puo essere usato solo da un giocatore!"));
        }
        assertEquals(1, size(POS));
    }

    @Test
    void spawnerItemsStackOnTheSameOrAnyTypeUpToTheLimit() {
        config("\"spawnerMaxStackSize\": 3");
        // With a limit of 3, a zombie spawner stands at POS and a skeleton spawner at 3 64 6, and
        // the player holds two plain spawner items.
        run("setblock 3 64 0 spawner zombie", "setblock 3 64 6 spawner skeleton", "hold spawner 2");
        // A plain item merges into the zombie spawner and uses up one item from the hand.
        assertTrue(run("use 3 64 0").contains("Spawner unito! Totale: 2"));
        assertEquals(List.of("Zombie Spawner x2"), holograms());
        assertEquals(1, host.player.getMainHandItem().getCount());

        // a typed item, as silk touch drops it
        run("setblock 9 64 0 spawner zombie", "hold diamond_pickaxe 1 silk_touch", "break 9 64 0", "tick 1", "hold air");
        // The silk-touch drop is named Zombie Spawner and carries its type. It is refused on the
        // skeleton spawner and accepted on the zombie one, which reaches 3 and empties the hand.
        ItemEntity drop = entities(ItemEntity.class).get(0);
        assertEquals("Zombie Spawner", drop.getItem().get(net.minecraft.core.component.DataComponents.CUSTOM_NAME).getString());
        run("pickup " + drop.getId());
        assertTrue(run("use 3 64 6").contains("Tipi di spawner diversi! Non possono essere stackati."));
        assertEquals(1, size(new BlockPos(3, 64, 6)));
        assertTrue(run("use 3 64 0").contains("Spawner unito! Totale: 3"));
        assertTrue(host.player.getMainHandItem().isEmpty());

        // In creative, the plain item is refused at the limit of 3, then merges into the skeleton
        // spawner for a total of 2 and stays in the hand.
        run("gamemode creative", "hold spawner");
        assertTrue(run("use 3 64 0").contains("Spawner al limite massimo!"));
        assertTrue(run("use 3 64 6").contains("Spawner unito! Totale: 2"));
        assertEquals(1, host.player.getMainHandItem().getCount());
    }

    @Test
    void breakingTakesOneOffThenRemovesTheSpawner() {
        run("setblock 3 64 0 spawner zombie", "look 3 64 0", "/cbs setstack 2", "hold diamond_pickaxe 1 silk_touch");
        // The first break takes one off the stack of 2. The block stays, and the hologram goes
        // because size 1 shows none.
        assertTrue(run("break 3 64 0").contains("Spawner rimanenti: 1"));
        assertTrue(level.getBlockState(POS).is(Blocks.SPAWNER));
        assertEquals(List.of(), holograms());
        // The last break removes the block and its tracking; the silk-touch drop is one entity
        // tracked as 2, one for each spawner.
        run("break 3 64 0", "tick 1");
        assertFalse(level.getBlockState(POS).is(Blocks.SPAWNER));
        assertEquals(0, CobbleStackerMod.getInstance().getSpawnerDataManager().getTrackedCount());
        ItemEntity drops = entities(ItemEntity.class).get(0);
        assertEquals(2, CobbleStackerMod.getInstance().getItemStackManager().getStackAmount(drops));

        // Without silk touch, the two breaks still remove the spawner, and the item entity count
        // stays at 1.
        run("setblock 3 64 0 spawner zombie", "/cbs setstack 2", "hold diamond_pickaxe", "break 3 64 0", "break 3 64 0", "tick 1");
        assertEquals(1, entities(ItemEntity.class).size());
        assertFalse(level.getBlockState(POS).is(Blocks.SPAWNER));
    }

    @Test
    void spawnEggNeedsOpAndTheHologramFollows() {
        run("setblock 3 64 0 spawner zombie", "look 3 64 0", "/cbs setstack 2", "hold pig_spawn_egg", "deop");
        // Without op, the egg is refused and the spawn data keeps the zombie id.
        assertTrue(run("use 3 64 0").contains("Non hai il permesso di cambiare il tipo di spawner!"));
        assertEquals("minecraft:zombie", spawnerTag(POS).getCompound("SpawnData").getCompound("entity").getString("id"));
        // With op, the egg changes the type, and one tick later the hologram shows the pig name at
        // the same size.
        run("op", "use 3 64 0", "tick 1");
        assertEquals("minecraft:pig", spawnerTag(POS).getCompound("SpawnData").getCompound("entity").getString("id"));
        assertEquals(List.of("Pig Spawner x2"), holograms());
    }

    @Test
    void stackedSpawnerSpawnsStackedMobsThatMergeLater() {
        // 21 ticks pass the vanilla first spawn delay of 20. The spawner places 4 zombies, each a
        // stack of 3, invulnerable and marked as spawner-born.
        run("setblock 3 64 0 spawner zombie", "look 3 64 0", "/cbs setstack 3", "tick 21");
        MobStackManager mobs = CobbleStackerMod.getInstance().getMobStackManager();
        List<LivingEntity> zombies = mobs(EntityType.ZOMBIE);
        assertEquals(4, zombies.size());
        for (LivingEntity zombie : zombies) {
            assertEquals(3, mobs.getStackAmount(zombie));
            assertTrue(zombie.isInvulnerable());
            assertTrue(mobs.isSpawnerOrigin(zombie));
        }
        assertTrue(run("entities").contains("name=\"§7x§f3 §eZombie\""));
        // the bypass ends 60 ticks after the spawn; the next stacking pass (every 100 ticks) merges them
        run("tick 160");
        zombies = mobs(EntityType.ZOMBIE);
        // After the pass, the four merge into one of 4 × 3 = 12 that is no longer invulnerable.
        assertEquals(1, zombies.size());
        assertEquals(12, mobs.getStackAmount(zombies.get(0)));
        assertFalse(zombies.get(0).isInvulnerable());

        // a stored size above spawnerMaxStackSize is clamped
        config("\"spawnerMaxStackSize\": 2");
        // Removing the first spawner stops it from spawning more zombies; the skeleton spawner,
        // stored at 5, then spawns stacks of 2.
        run("setblock 3 64 0 air", "setblock -3 64 0 spawner skeleton");
        CobbleStackerMod.getInstance().getSpawnerDataManager().setStackSize(level, new BlockPos(-3, 64, 0), 5);
        run("tick 21");
        assertTrue(run("entities").contains("name=\"§7x§f2 §eSkeleton\""));
    }

    @Test
    void chunkLoadRepairsRebuildsAndCleansHolograms() {
        // Both sizes are set while the player stands close. The later data merge breaks Delay and
        // MaxNearbyEntities on the size-4 spawner.
        run("setblock -20 64 -5 spawner zombie", "setblock -20 64 -9 spawner zombie", "tp -20 64 -1", "look -20 64 -5",
                "/cbs setstack 4", "look -20 64 -9", "/cbs setstack 2", "tp 0 64 0",
                "data merge block -20 64 -5 {Delay:-5,MaxNearbyEntities:0}");
        assertTrue(run("entities").contains("name=\"Zombie Spawner x2\""));
        // the saved holograms come back after the rebuild: no duplicate, no orphan
        run("unload -20 -5", "setblock -20 64 -9 air", "load -20 -5", "tick 1");
        assertEquals(List.of("Zombie Spawner x4"), holograms());
        // The surviving hologram carries a tag with its spawner's position, and the hologram of
        // the removed spawner is gone.
        assertTrue(entities(ArmorStand.class).get(0).getTags().contains("cs_pos_-20_64_-5"));
        // Loading the chunk repaired the spawner, back to Delay 200 and MaxNearbyEntities 16.
        assertEquals(200, spawnerTag(new BlockPos(-20, 64, -5)).getShort("Delay"));
        assertEquals(16, spawnerTag(new BlockPos(-20, 64, -5)).getShort("MaxNearbyEntities"));
    }

    @Test
    void trackedSpawnersAreRepairedEachMinuteAndSavedEveryFiveMinutes() throws Exception {
        // MinSpawnDelay 0 is a fault. 1200 ticks, one minute at 20 ticks per second, include one
        // repair pass, which sets it back to 200.
        run("setblock 30 64 30 spawner zombie", "tp 30 64 27", "look 30 64 30", "/cbs setstack 3", "tp 0 64 0",
                "data merge block 30 64 30 {MinSpawnDelay:0}", "tick 1200");
        // the counters run from the mod's start, so each window holds exactly one repair and one save
        assertEquals(200, spawnerTag(new BlockPos(30, 64, 30)).getShort("MinSpawnDelay"));
        Path data = GAME_DIR.resolve("world/cobblestacker_spawners.json");
        // 1200 + 4800 = 6000 ticks, five minutes, which include the save that writes size 3.
        run("tick 4800");
        assertTrue(Files.readString(data).contains("\"minecraft:overworld:30:64:30\": 3"));

        // After the restart the block is placed again, and the saved size 3 and its hologram come
        // back for that position.
        host.server.stop();
        startServer();
        run("setblock 30 64 30 spawner zombie", "tick 1");
        assertEquals(3, size(new BlockPos(30, 64, 30)));
        assertEquals(List.of("Zombie Spawner x3"), holograms());
    }
}
