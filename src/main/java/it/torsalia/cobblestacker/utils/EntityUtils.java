package it.torsalia.cobblestacker.utils;

import it.torsalia.cobblestacker.CobbleStackerMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityUtils {

    // Cached per entity type until clearCaches(), so a reload sees a changed namespace list.
    private static final Map<EntityType<?>, Boolean> COBBLEMON_TYPES = new ConcurrentHashMap<>();

    /**
     * True when the namespace of the entity's type is ignored by the config. The config's set always
     * holds cobblemon.
     */
    public static boolean isCobblemon(Entity entity) {
        return COBBLEMON_TYPES.computeIfAbsent(entity.getType(), type -> CobbleStackerMod.getInstance().getConfig()
                .getIgnoredNamespaces().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace()));
    }

    public static void clearCaches() {
        COBBLEMON_TYPES.clear();
    }
}
