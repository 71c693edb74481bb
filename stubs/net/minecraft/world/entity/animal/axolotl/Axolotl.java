// Plain stand-in for Minecraft's Axolotl: its variant, named by its id.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Axolotl extends AgeableMob {
    private String variant = "lucy";

    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
