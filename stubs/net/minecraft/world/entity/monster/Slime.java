// Plain stand-in for Minecraft's Slime: its size.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Slime extends LivingEntity {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public int getSize() {
        return size;
    }

    /**
     * Stores size unclamped and ignores resetHealth; Minecraft clamps size to 1-127.
     */
    public void setSize(int size, boolean resetHealth) {
        this.size = size;
    }
}
