// Plain stand-in for Minecraft's Blocks: the blocks of the stand-in world.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final Block SPAWNER = new Block(false);
}
