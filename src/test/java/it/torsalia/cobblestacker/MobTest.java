/*
 * Drives mob stacking with mobs made by spawn() or by summon, and checks the results through
 * MobStackManager. canStackWith covers the pairwise rules; stack amounts and names are checked
 * after passes; death checks cover what a stacked mob leaves behind. Several tests call config()
 * partway through, and the new rules apply from the next canStackWith call or pass, so the order
 * of config and spawn calls matters.
 */
package it.torsalia.cobblestacker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.torsalia.cobblestacker.managers.MobStackManager;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.Test;

/** JOBS.md 20-24: mob stacking, its rules, name visibility, name tags, deaths and Cobblemon. */
class MobTest extends HostTest {
    /**
     * Lets summoned and directly spawned mobs stack, not only those from spawners, and runs a pass
     * every 10 ticks, so "tick 10" is enough for one pass.
     */
    static final String SUMMONED = "\"mobOnlySpawnerStack\": false, \"mobStackInterval\": 10";

    MobStackManager mobs() {
        return CobbleStackerMod.getInstance().getMobStackManager();
    }

    <T extends LivingEntity> T spawn(EntityType<T> type, double x) {
        // Built with create and addFreshEntity rather than a command; every mob made here sits at
        // y 64 and z 0 at the given x.
        T mob = type.create(level);
        mob.setPos(x, 64, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    @Test
    void mobsMergeIntoTheBiggestStackUpToTheLimit() {
        // Under the default config, the two summoned zombies stay apart even after 100 ticks.
        run("summon zombie 100 64 5", "summon zombie 101 64 5", "tick 100");
        assertEquals(2, mobs(EntityType.ZOMBIE).size());

        config(SUMMONED + ", \"mobMaxStackSize\": 5");
        LivingEntity a = spawn(EntityType.ZOMBIE, 10), b = spawn(EntityType.ZOMBIE, 11);
        mobs().setStackAmount(a, 4);
        mobs().setStackAmount(b, 3);
        run("tick 10");
        assertEquals(3, mobs(EntityType.ZOMBIE).size());
        // 4 + 3 = 7 exceeds the limit of 5, so b fills to 5 and a keeps the remaining 2.
        assertEquals("§7x§f5 §eZombie", b.getCustomName().getString());
        assertEquals("§7x§f2 §eZombie", a.getCustomName().getString());
        // the full stack is passed over for one with room
        spawn(EntityType.ZOMBIE, 12);
        // The new zombie joins a, which still has room, so the entity count stays at 3.
        run("tick 10");
        assertEquals(3, mobs(EntityType.ZOMBIE).size());

        // Unstacking sets the amount back to 1 and removes the stack name.
        assertTrue(run("cbs clear mob").contains("Tutti i mob sono stati unstackati!"));
        assertEquals(1, mobs().getStackAmount(b));
        assertNull(b.getCustomName());
    }

    <T extends LivingEntity> void assertRule(EntityType<T> type, Consumer<T> difference) {
        // Both mobs start identical at x 0 and 1 and must stack. The consumer then changes b, or
        // the config for both, after which the pair must no longer stack. Discarding them keeps
        // them out of later checks at the same spot.
        T a = spawn(type, 0), b = spawn(type, 1);
        assertTrue(mobs().canStackWith(a, b));
        difference.accept(b);
        assertFalse(mobs().canStackWith(a, b));
        a.discard();
        b.discard();
    }

    @Test
    void stackingRules() {
        // An empty mobBlacklist is needed for the villager rule below, since under the default
        // list two villagers do not stack.
        config(SUMMONED + ", \"mobBlacklist\": []");
        // Different types do not stack.
        assertFalse(mobs().canStackWith(spawn(EntityType.ZOMBIE, 0), spawn(EntityType.SKELETON, 0)));
        assertRule(EntityType.PIG, pig -> pig.setBaby(true));
        assertRule(EntityType.WOLF, wolf -> wolf.setTame(true, false));
        // Tamed cats stack only while they share an owner UUID.
        TamableAnimal cat = spawn(EntityType.CAT, 5), other = spawn(EntityType.CAT, 5);
        UUID owner = UUID.randomUUID();
        for (TamableAnimal tame : List.of(cat, other)) {
            tame.setTame(true, false);
            tame.setOwnerUUID(owner);
        }
        assertTrue(mobs().canStackWith(cat, other));
        other.setOwnerUUID(UUID.randomUUID());
        assertFalse(mobs().canStackWith(cat, other));
        cat.discard();
        other.discard();
        // Each line from here changes one trait: slime size, creeper charge, wool colour,
        // shearing, villager data, anger, variant, name tag, or a type or world blacklist.
        assertRule(EntityType.SLIME, slime -> slime.setSize(2, false));
        assertRule(EntityType.CREEPER, creeper -> creeper.setPowered(true));
        assertRule(EntityType.SHEEP, sheep -> sheep.setColor(DyeColor.BLACK));
        assertRule(EntityType.SHEEP, sheep -> sheep.setSheared(true));
        assertRule(EntityType.VILLAGER, villager -> villager.setVillagerData(new VillagerData(VillagerProfession.FARMER)));
        assertRule(EntityType.WOLF, wolf -> wolf.setRemainingPersistentAngerTime(200));
        assertRule(EntityType.CAT, variant -> variant.setVariant("black"));
        assertRule(EntityType.HORSE, horse -> horse.setVariant("chestnut"));
        assertRule(EntityType.RABBIT, rabbit -> rabbit.setVariant("white"));
        assertRule(EntityType.ZOMBIE, zombie -> mobs().setNameTag(zombie, true));
        assertRule(EntityType.ZOMBIE, zombie -> config(SUMMONED + ", \"mobBlacklist\": [\"minecraft:zombie\"]"));
        // Drops the zombie blacklist so that the world blacklist is the only difference in the
        // next check.
        config(SUMMONED);
        assertRule(EntityType.ZOMBIE, zombie -> config(SUMMONED + ", \"mobWorldBlacklist\": [\"minecraft:overworld\"]"));

        config(SUMMONED);
        // Back on the default mobBlacklist, villagers no longer stack.
        assertFalse(mobs().canStackWith(spawn(EntityType.VILLAGER, 0), spawn(EntityType.VILLAGER, 0)));
        // Armor stands, the ender dragon and the wither never stack, even with their own type.
        for (EntityType<? extends LivingEntity> never : List.<EntityType<? extends LivingEntity>>of(EntityType.ARMOR_STAND, EntityType.ENDER_DRAGON, EntityType.WITHER)) {
            assertFalse(mobs().canStackWith(spawn(never, 0), spawn(never, 0)));
        }
        // The player is not stackable at all.
        assertFalse(mobs().isStackable(host.player));
    }

    @Test
    void stackNameShowsOnlyNearAPlayer() {
        // Names show within 5 blocks. The zombies at x 20 and 21 stay too far from the player
        // until the teleport to x 18.
        config(SUMMONED + ", \"mobNametagVisibleDistance\": 5");
        LivingEntity a = spawn(EntityType.ZOMBIE, 20);
        spawn(EntityType.ZOMBIE, 21);
        run("tick 10");
        // Either zombie may survive the merge, so the test takes whichever one is alive.
        LivingEntity stack = a.isAlive() ? a : mobs(EntityType.ZOMBIE).get(0);
        assertEquals("§7x§f2 §eZombie", stack.getCustomName().getString());
        assertFalse(stack.isCustomNameVisible());
        run("tp 18 64 0", "tick 10");
        assertTrue(stack.isCustomNameVisible());
    }

    @Test
    void nameTaggedMobKeepsItsNameAndStaysApart() {
        config(SUMMONED);
        LivingEntity bob = spawn(EntityType.ZOMBIE, 3);
        spawn(EntityType.ZOMBIE, 4);
        // The name tag marks bob, who then stays out of a merge with the zombie at x 4, so both
        // remain.
        run("hold name_tag named Bob", "interact " + bob.getId(), "tick 10");
        assertTrue(mobs().hasNameTag(bob));
        assertEquals(2, mobs(EntityType.ZOMBIE).size());
        assertEquals("Bob", bob.getCustomName().getString());
        // After death the tag name stays and is not replaced by a stack name.
        run("kill " + bob.getId());
        assertFalse(bob.isAlive());
        assertEquals("Bob", bob.getCustomName().getString());
    }

    @Test
    void killOneBringsBackTheRestOfTheStack() {
        Sheep sheep = spawn(EntityType.SHEEP, 3);
        sheep.setColor(DyeColor.BLACK);
        sheep.setSheared(true);
        sheep.setBaby(true);
        // A stack of 3 from a spawner. Killing it must bring back one mob with 2 that keeps the
        // colour, shearing, baby age, invulnerability and spawner origin.
        mobs().setStackAmount(sheep, 3);
        mobs().setSpawnerOrigin(sheep, true);
        Slime slime = spawn(EntityType.SLIME, 8);
        // A size-3 slime with a stack of 2; after the kill, the first slime listed still has size
        // 3.
        slime.setSize(3, false);
        mobs().setStackAmount(slime, 2);
        run("kill " + sheep.getId(), "kill " + slime.getId(), "tick 1");

        Sheep next = (Sheep) mobs(EntityType.SHEEP).get(0);
        assertEquals(2, mobs().getStackAmount(next));
        assertEquals(DyeColor.BLACK, next.getColor());
        assertTrue(next.isSheared() && next.isBaby() && next.isInvulnerable());
        assertTrue(mobs().isSpawnerOrigin(next));
        assertEquals("§7x§f2 §eSheep", next.getCustomName().getString());
        assertEquals(3, ((Slime) mobs(EntityType.SLIME).get(0)).getSize());
    }

    @Test
    void otherDeathBehaviorMultipliesDropsAndExperience() {
        // MULTIPLY kills the whole stack of 40 at once. The drops arrive as 64 and 16, which is 80
        // in all, and the orb carries 200, which is 40 times the 5 of the unmultiplied case below;
        // no zombie is left.
        config("\"mobDeathBehavior\": \"MULTIPLY\"");
        LivingEntity zombie = spawn(EntityType.ZOMBIE, 3);
        mobs().setStackAmount(zombie, 40);
        run("kill " + zombie.getId());
        assertEquals(List.of(64, 16), entities(ItemEntity.class).stream().map(item -> item.getItem().getCount()).toList());
        assertEquals(200, entities(ExperienceOrb.class).get(0).getValue());
        assertTrue(mobs(EntityType.ZOMBIE).isEmpty());

        // With both multipliers off, the kill adds one item entity to the two left from before,
        // and the second orb holds 5.
        config("\"mobDeathBehavior\": \"MULTIPLY\", \"mobMultiplyDrops\": false, \"mobMultiplyExp\": false");
        zombie = spawn(EntityType.ZOMBIE, 30);
        mobs().setStackAmount(zombie, 40);
        run("kill " + zombie.getId());
        assertEquals(3, entities(ItemEntity.class).size());
        assertEquals(5, entities(ExperienceOrb.class).get(1).getValue());
    }

    @Test
    void cobblemonIsNeverStackedMarkedOrGivenASpawnerStack() {
        config(SUMMONED);
        // Two pokemon summoned side by side are still two after a pass, and the name tag does not
        // mark them.
        run("summon cobblemon:pokemon 2 64 2", "summon cobblemon:pokemon 2 64 3", "hold name_tag named Pika", "tick 10");
        List<LivingEntity> pokemon = mobs(EntityType.byString("cobblemon:pokemon").orElseThrow());
        assertEquals(2, pokemon.size());
        run("interact " + pokemon.get(0).getId());
        assertFalse(mobs().hasNameTag(pokemon.get(0)));

        // A size-3 pokemon spawner. After 21 ticks, 6 pokemon exist, so the spawner added 4, each
        // with amount 1 and not invulnerable, unlike the stacked zombies in SpawnerTest.
        run("setblock 3 64 0 spawner cobblemon:pokemon");
        CobbleStackerMod.getInstance().getSpawnerDataManager().setStackSize(level, new BlockPos(3, 64, 0), 3);
        run("tick 21");
        pokemon = mobs(EntityType.byString("cobblemon:pokemon").orElseThrow());
        assertEquals(6, pokemon.size());
        assertTrue(pokemon.stream().allMatch(p -> mobs().getStackAmount(p) == 1 && !p.isInvulnerable()));

        // With minecraft in ignoredNamespaces, zombies are ignored as well and stay apart.
        config(SUMMONED + ", \"ignoredNamespaces\": [\"minecraft\"]");
        spawn(EntityType.ZOMBIE, 20);
        spawn(EntityType.ZOMBIE, 21);
        run("tick 10");
        assertEquals(2, mobs(EntityType.ZOMBIE).size());
    }
}
