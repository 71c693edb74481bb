// Plain stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    void add(String modId) {
        ids.add(modId);
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
