// Plain stand-in for Minecraft's SpawnerBlockEntity: the block entity that holds a BaseSpawner.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wraps one spawner and passes the tag save and load straight to it.
 */
public class SpawnerBlockEntity extends BlockEntity {
    static final String ID = "minecraft:mob_spawner";
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ID, pos, state);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        spawner.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        spawner.load(tag);
    }
}
