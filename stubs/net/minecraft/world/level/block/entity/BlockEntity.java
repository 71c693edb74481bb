// Plain stand-in for Minecraft's BlockEntity: saved to and loaded from a compound tag with its id.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final String id;
    private final BlockPos worldPosition;
    private boolean changed;

    protected BlockEntity(String id, BlockPos pos, BlockState state) {
        this.id = id;
        this.worldPosition = pos;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public CompoundTag saveWithId(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        saveAdditional(tag);
        return tag;
    }

    protected abstract void saveAdditional(CompoundTag tag);

    protected abstract void loadAdditional(CompoundTag tag);

    /** Only spawners have block entities in the stand-in world. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        if (!SpawnerBlockEntity.ID.equals(tag.getString("id"))) return null;
        BlockEntity blockEntity = new SpawnerBlockEntity(pos, state);
        blockEntity.loadAdditional(tag);
        return blockEntity;
    }

    /** Marks the block entity as needing a save; the stand-in saves no world. */
    public void setChanged() {
        changed = true;
    }
}
