// Plain stand-in for Minecraft's Player: inventory (main hand = slot 0), game mode, op level, look
// direction and the block ray trace; system messages are printed.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private boolean creative;
    private int permissionLevel;
    private Vec3 lookDirection = new Vec3(0, 0, 1);

    public Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        // Off hand always gives EMPTY and main hand is fixed to slot 0; Minecraft reads the
        // off-hand slot and the selected hotbar slot.
        return hand == InteractionHand.MAIN_HAND ? inventory.getItem(0) : ItemStack.EMPTY;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /** 4 for an op, 0 otherwise. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    public Vec3 getEyePosition() {
        return position().add(new Vec3(0, 1.62, 0));
    }

    public void lookAt(Vec3 target) {
        lookDirection = target.subtract(getEyePosition()).normalize();
    }

    /** Marches along the look ray from the eyes to the first block that is not air. */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        Vec3 eye = getEyePosition();
        // Samples every 0.05 blocks and ignores includeFluids and partialTicks; Minecraft clips
        // the ray exactly against block shapes.
        for (double step = 0; step <= distance; step += 0.05) {
            BlockPos pos = BlockPos.containing(eye.add(lookDirection.scale(step)));
            if (!level().getBlockState(pos).is(Blocks.AIR)) return new BlockHitResult(pos, false);
        }
        return new BlockHitResult(BlockPos.containing(eye.add(lookDirection.scale(distance))), true);
    }
}
