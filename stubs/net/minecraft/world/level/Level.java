// Plain stand-in for Minecraft's Level: the dimensions and the block lookups the mod calls through it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An abstract level with only block lookups, registry access, and keys for the overworld and the
 * nether.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract BlockEntity getBlockEntity(BlockPos pos);

    public abstract RegistryAccess registryAccess();
}
