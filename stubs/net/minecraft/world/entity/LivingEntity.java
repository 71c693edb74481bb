// Plain stand-in for Minecraft's LivingEntity (also the shared class of the plain mobs: zombie,
// skeleton, wither, ender dragon): health and the death path with its drops and experience.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

public class LivingEntity extends Entity {
    private float health = getMaxHealth();

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() {
        return 20;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    /** Death in the game's order: the death event, the drops, the experience, then removal. */
    public void kill() {
        if (!(level() instanceof ServerLevel level) || !isAlive()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) return;
        setHealth(0);
        EntityType<?> type = getType();
        List<ItemEntity> drops = new ArrayList<>();
        if (type.lootItem != null) {
            drops.add(new ItemEntity(level, getX(), getY(), getZ(), new ItemStack(type.lootItem.get(), type.lootCount)));
        }
        LivingDropsEvent dropsEvent = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops));
        if (!dropsEvent.isCanceled()) dropsEvent.getDrops().forEach(level::addFreshEntity);
        int experience = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, type.experience)).getDroppedExperience();
        if (experience > 0) level.addFreshEntity(new ExperienceOrb(level, getX(), getY(), getZ(), experience));
        discard();
    }
}
