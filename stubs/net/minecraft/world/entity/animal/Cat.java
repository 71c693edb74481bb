// Plain stand-in for Minecraft's Cat: its variant, named by its id.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    private String variant = "tabby";

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
