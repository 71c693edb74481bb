// Plain stand-in for Minecraft's RegistryAccess: the server's data-driven registries (here the enchantments).
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess() {
        // Holds only silk touch here; the game loads every enchantment from data packs.
        Registry<Enchantment> enchantments = new Registry<>();
        Registry.register(enchantments, Enchantments.SILK_TOUCH.location(), new Enchantment());
        registries = Map.of(Registries.ENCHANTMENT, enchantments);
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.location());
        return (Registry<E>) registry;
    }
}
