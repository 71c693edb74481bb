// Plain stand-in for Minecraft's Rabbit: its variant, named by its id.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends AgeableMob {
    private String variant = "brown";

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
