// Plain stand-in for FML's mod loader: puts the mods' ids into ModList, applies the mixins named by
// the [[mixins]] entries of their META-INF/neoforge.mods.toml, then constructs each mod with a mod bus.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.world.level.BaseSpawner;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

public final class ModLoader {
    private static final ClassLoader LOADER = ModLoader.class.getClassLoader();

    public static void loadMods(List<String> modClassNames) throws Exception {
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : modClassNames) {
            Class<?> modClass = Class.forName(name);
            ModList.get().add(modClass.getAnnotation(Mod.class).value());
            modClasses.add(modClass);
        }
        for (URL modsToml : Collections.list(LOADER.getResources("META-INF/neoforge.mods.toml"))) {
            applyMixinConfigs(modsToml);
        }
        for (Class<?> modClass : modClasses) {
            // Only a public constructor taking exactly an IEventBus is looked up, so an entry
            // class whose constructor also takes a ModContainer or Dist, as FML allows, fails
            // here.
            modClass.getConstructor(IEventBus.class).newInstance(BusBuilder.builder().build());
        }
    }

    /** Reads the modId keys of [[mods]] and the config keys of [[mixins]]; applies them for loaded mods. */
    private static void applyMixinConfigs(URL modsToml) throws Exception {
        Set<String> modIds = new HashSet<>();
        List<String> configs = new ArrayList<>();
        String table = "";
        try (InputStream in = modsToml.openStream()) {
            // The file is read line by line rather than parsed as TOML: a value is all text after
            // the first '=', with every double quote removed.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("[")) table = line;
                String value = line.contains("=") ? line.substring(line.indexOf('=') + 1).trim().replace("\"", "") : "";
                if (table.equals("[[mods]]") && line.startsWith("modId")) modIds.add(value);
                if (table.equals("[[mixins]]") && line.startsWith("config")) configs.add(value);
            }
        }
        if (modIds.stream().noneMatch(ModList.get()::isLoaded)) return;
        for (String config : configs) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(LOADER.getResourceAsStream(config), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement mixin : json.getAsJsonArray("mixins")) {
                applyMixin(json.get("package").getAsString() + "." + mixin.getAsString());
            }
        }
    }

    /** Injects the mixin's handlers into the one target method the stand-in has, BaseSpawner.serverTick. */
    private static void applyMixin(String className) throws Exception {
        if (!mixinTargets(className).contains(BaseSpawner.class.getName())) return;
        Class<?> mixinClass = Class.forName(className);
        Constructor<?> constructor = mixinClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object mixin = constructor.newInstance();
        for (Method handler : mixinClass.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || Arrays.stream(inject.method()).noneMatch(m -> m.equals("serverTick") || m.startsWith("serverTick("))) continue;
            handler.setAccessible(true);
            for (At at : inject.at()) {
                BaseSpawner.SERVER_TICK_INJECTIONS.computeIfAbsent(at.value(), k -> new ArrayList<>()).add(args -> {
                    try {
                        handler.invoke(mixin, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Mixin handler failed: " + handler, e);
                    }
                });
            }
        }
    }

    /** @Mixin is kept in the class file only, so its targets are read from the bytecode as the real loader does. */
    private static List<String> mixinTargets(String className) throws IOException {
        List<String> targets = new ArrayList<>();
        AnnotationVisitor collector = new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public void visit(String name, Object value) {
                targets.add(value instanceof Type type ? type.getClassName() : value.toString().replace('/', '.'));
            }
        };
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return name.equals("value") || name.equals("targets") ? collector : null;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }
}
