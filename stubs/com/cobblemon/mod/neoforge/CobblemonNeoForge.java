// Plain stand-in for Cobblemon's NeoForge mod class: it registers the entity type cobblemon:pokemon.
package com.cobblemon.mod.neoforge;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("cobblemon")
public class CobblemonNeoForge {
    public CobblemonNeoForge(IEventBus modEventBus) {
        // Fixed 0.6 by 1.0 size here; Cobblemon sizes each entity by its species.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse("cobblemon:pokemon"),
                new EntityType<>(PokemonEntity::new, 0.6f, 1.0f));
    }
}
