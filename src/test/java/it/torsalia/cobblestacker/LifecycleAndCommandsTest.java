/*
 * Covers the config file, spawner data that persists across server restarts, and the console
 * commands. Tests either call ModConfig.load() directly or go through run(). A line with a leading
 * slash runs as the player and one without runs from the console, as the player-only message in
 * SpawnerTest and the deop check here show. stopServer() expects a running server, so a test that
 * stops the host starts it again before it ends.
 */
package it.torsalia.cobblestacker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.torsalia.cobblestacker.config.ModConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** JOBS.md 1-9 and 13: config, lifecycle and the commands. */
class LifecycleAndCommandsTest extends HostTest {

    @Test
    void configIsWrittenCompletedOrReplaced() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("cobblestacker.json");
        // With the file deleted, load() falls back to the defaults (radius 10) and writes a full
        // file that includes keys such as debugSpawnerLoad.
        Files.delete(file);
        assertEquals(10, ModConfig.load().getMobStackRadius());
        assertTrue(Files.readString(file).contains("\"debugSpawnerLoad\": false"));

        // A partial file keeps its own value (3) and gains the keys it lacks.
        Files.writeString(file, "{\"mobStackRadius\": 3}");
        assertEquals(3, ModConfig.load().getMobStackRadius());
        assertTrue(Files.readString(file).contains("\"ignoredNamespaces\""));

        // For truncated JSON, load() reports the error on System.err, returns the defaults and
        // rewrites the file with them. System.err is swapped out and restored in finally so that
        // later output still reaches the console.
        Files.writeString(file, "{\"mobStackRadius\": ");
        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(10, ModConfig.load().getMobStackRadius());
        } finally {
            System.setErr(original);
        }
        assertTrue(err.toString().contains("Errore caricamento config"));
        assertTrue(Files.readString(file).contains("\"mobStackRadius\": 10"));
    }

    @Test
    void startLoadsSpawnerSizesAndStopSavesThem() throws Exception {
        // Stops the server that freshServer started, so the data file exists before the next start
        // reads it; each key is the dimension id followed by x, y and z, mapped to a size.
        host.server.stop();
        Path data = GAME_DIR.resolve("world/cobblestacker_spawners.json");
        Files.createDirectories(data.getParent());
        Files.writeString(data, "{\"minecraft:overworld:1:64:-2\": 3}");
        startServer();
        CobbleStackerMod mod = CobbleStackerMod.getInstance();
        assertEquals(3, mod.getSpawnerDataManager().getStackSize(level, new BlockPos(1, 64, -2)));

        mod.getSpawnerDataManager().setStackSize(level, new BlockPos(5, 70, 5), 4);
        // Stopping saves the size set in memory; the startServer() call afterwards gives
        // stopServer() a server to stop.
        host.server.stop();
        assertTrue(Files.readString(data).contains("\"minecraft:overworld:5:70:5\": 4"));
        startServer();
    }

    @Test
    void helpInfoAndAliases() {
        // cobblestacker, cstacker and cbs all reach the same command, with or without the slash.
        String help = run("cobblestacker");
        assertTrue(help.contains("======= CobbleStacker ======="));
        assertTrue(help.contains("/cs setstack <n> - Imposta stack dello spawner"));

        String info = run("/cstacker info");
        assertTrue(info.contains("Versione: 1.0.0 (NeoForge)"));
        assertTrue(info.contains("Cobblemon: Rilevato"));
        assertTrue(info.contains("Auto-clear: Attivo"));
    }

    @Test
    void reloadAppliesAnEditedValue() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("cobblestacker.json");
        // The replace depends on the exact spacing the mod writes; if the text does not match, the
        // file stays unchanged and the info check fails.
        Files.writeString(file, Files.readString(file).replace("\"itemEnabled\": true", "\"itemEnabled\": false"));
        assertTrue(run("/cbs reload").contains("Configurazione ricaricata!"));
        assertTrue(run("cbs info").contains("Item stacking: Disattivato"));
    }

    @Test
    void statsCountsStacksAndSavedShare() {
        config("\"mobOnlySpawnerStack\": false, \"mobStackInterval\": 5");
        // Three zombies within a block of one another merge into one stack of 3 on the 5-tick
        // pass, and the 200 cobblestone form one entity.
        run("summon zombie 2 64 2", "summon zombie 3 64 2", "summon zombie 2 64 3", "drop cobblestone 200 8 64 8", "tick 5");
        // Each stack saves all but one of its entities, so 201 of 203 prints as 99.0 under %.1f in
        // a locale that uses a decimal point.
        String stats = run("cbs stats");
        assertTrue(stats.contains("Entita stackate: 1"));
        assertTrue(stats.contains("Mob totali (virtuali): 3"));
        assertTrue(stats.contains("Mob risparmiati: 2"));
        assertTrue(stats.contains("Entita item: 1"));
        assertTrue(stats.contains("Items totali: 200"));
        // (2 + 199) saved of 203
        assertTrue(stats.contains(String.format("%.1f%%", 201 * 100.0 / 203)));
    }

    @Test
    void killAndClearResetTheChosenStacks() {
        config("\"mobOnlySpawnerStack\": false, \"mobStackInterval\": 5");
        run("summon zombie 2 64 2", "summon zombie 3 64 2", "drop cobblestone 100 8 64 8", "tick 5");
        // The merged zombie is the one that gained a stack name.
        LivingEntity zombie = entities(LivingEntity.class).stream().filter(e -> e.getCustomName() != null).findFirst().orElseThrow();
        ItemEntity item = entities(ItemEntity.class).get(0);
        CobbleStackerMod mod = CobbleStackerMod.getInstance();

        // Killing items leaves the mob stack at 2; the item's tracked amount reads 64, its real
        // count.
        assertTrue(run("cbs kill items").contains("Tutti gli items stackati sono stati rimossi!"));
        assertEquals(64, mod.getItemStackManager().getStackAmount(item));
        assertEquals(2, mod.getMobStackManager().getStackAmount(zombie));

        // clear all resets both kinds at once: the zombie returns to amount 1 with no name, and
        // the item loses its name.
        assertTrue(run("/cbs clear all").contains("Tutti gli stack sono stati rimossi e unstackati!"));
        assertEquals(1, mod.getMobStackManager().getStackAmount(zombie));
        assertNull(zombie.getCustomName());
        assertNull(item.getCustomName());
        assertFalse(zombie.isCustomNameVisible());

        assertTrue(run("cbs kill wrong").contains("Tipo non valido. Usa: mob, item, all"));
        assertTrue(run("cbs clear MOBZ").contains("Tipo non valido. Usa: mob, item, all"));
    }

    @Test
    void clearLagRemovesBigStacksButNotWhitelistedOrSmallOnes() {
        run("drop cobblestone 200 8 64 8", "drop diamond 5 20 64 20", "drop bone 1 -20 64 -20", "tick 1");
        // Only the 200-item stack is removed; the 5 diamonds and the single bone stay, which
        // leaves 2 item entities.
        String output = run("/cbs clearlag");
        assertTrue(output.contains("[ClearLag] Rimozione item stackati a terra in corso..."));
        assertTrue(output.contains("Rimossi 1 stack (200 items)!"));
        assertTrue(output.contains("[ClearLag] Rimossi 200 items a terra!"));
        assertEquals(2, entities(ItemEntity.class).size());
    }

    @Test
    void completionAndPermission() {
        // Completion lists the three types for kill and for clear under either alias, and a
        // partial subcommand lists every match.
        assertEquals("mob, item, all\n", run("complete cbs kill "));
        assertEquals("mob, item, all\n", run("complete cobblestacker clear "));
        assertTrue(run("complete cbs cl").contains("clear, clearlag"));
        // This bound of 64 comes from the integer argument; the mod's own check of 1 to 16 is
        // tried in SpawnerTest.
        assertTrue(run("cbs setstack 100").contains("Integer must not be more than 64, found 100"));

        // After deop, the player's slash command is unknown and gets no suggestions, while the
        // same line from the console still runs.
        run("deop");
        assertTrue(run("/cbs stats").startsWith("Unknown or incomplete command"));
        assertEquals("\n", run("complete cbs kill "));
        assertTrue(run("cbs stats").contains("Statistiche"));
    }
}
