// Plain stand-in for Minecraft's VillagerData: the villager's profession.
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession getProfession) {
}
