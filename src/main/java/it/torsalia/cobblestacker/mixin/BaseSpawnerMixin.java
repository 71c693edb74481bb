package it.torsalia.cobblestacker.mixin;

import it.torsalia.cobblestacker.CobbleStackerMod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets each spawner tick with the spawner context, so entities that join the level during the
 * tick are known to come from the spawner at that position.
 */
@Mixin(BaseSpawner.class)
public class BaseSpawnerMixin {

    @Inject(method = "serverTick", at = @At("HEAD"))
    private void cobblestacker$setSpawnerContext(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        CobbleStackerMod.setActiveSpawnerContext(level, pos);
    }

    @Inject(method = "serverTick", at = @At("RETURN"))
    private void cobblestacker$clearSpawnerContext(ServerLevel level, BlockPos pos, CallbackInfo ci) {
        CobbleStackerMod.clearActiveSpawnerContext();
    }
}
