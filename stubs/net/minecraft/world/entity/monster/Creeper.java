// Plain stand-in for Minecraft's Creeper: powered (struck by lightning) or not.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Creeper extends LivingEntity {
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean isPowered() {
        return powered;
    }

    /** The game powers a creeper through thunderHit; the stand-in has no lightning. */
    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
