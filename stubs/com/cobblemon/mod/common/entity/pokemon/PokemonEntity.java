// Plain stand-in for Cobblemon's PokemonEntity: the entity class of cobblemon:pokemon.
package com.cobblemon.mod.common.entity.pokemon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PokemonEntity extends LivingEntity {
    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level level) {
        super(type, level);
    }
}
