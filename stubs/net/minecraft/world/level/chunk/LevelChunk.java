// Plain stand-in for Minecraft's LevelChunk: a loaded chunk.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos, Map<BlockPos, BlockEntity> blockEntities) {
        super(pos, blockEntities);
    }
}
