// Plain stand-in for Minecraft's Fox: its variant, named by its id.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends AgeableMob {
    private String variant = "red";

    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
