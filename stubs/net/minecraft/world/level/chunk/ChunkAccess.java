// Plain stand-in for Minecraft's ChunkAccess: a chunk's position and block entities.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A chunk holding only its position and the block-entity map it is given.
 */
public class ChunkAccess {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public ChunkAccess(ChunkPos pos, Map<BlockPos, BlockEntity> blockEntities) {
        this.pos = pos;
        this.blockEntities = blockEntities;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
