// Plain stand-in for Minecraft's ServerPlayer: its command source and its actions on blocks and
// entities, each posting the NeoForge event first, in the game's order.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level) {
        super(EntityType.PLAYER, level);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(serverLevel().getServer(), this, hasPermissions(4) ? 4 : 0);
    }

    /** Uses the held item on a block; a spawn egg on a spawner sets its type. */
    public void useItemOn(BlockPos pos) {
        ItemStack held = getMainHandItem();
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos, false))).isCanceled()) return;
        if (held.getItem() instanceof SpawnEggItem egg && level().getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
            spawner.getSpawner().setEntityId(egg.getType(held));
            if (!isCreative()) held.shrink(1);
        }
    }

    /** Breaks a block: unless the break event is cancelled, the block and its block entity go. */
    public void destroyBlock(BlockPos pos) {
        ServerLevel level = serverLevel();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), this)).isCanceled()) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState());
    }

    /** Uses the held item on an entity; a name tag that carries a name names the mob and is used up. */
    public void interactOn(Entity target, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target)).isCanceled()) return;
        ItemStack held = getItemInHand(hand);
        Component name = held.get(DataComponents.CUSTOM_NAME);
        if (held.is(Items.NAME_TAG) && name != null && target instanceof LivingEntity && !(target instanceof Player)) {
            target.setCustomName(name);
            held.shrink(1);
        }
    }
}
