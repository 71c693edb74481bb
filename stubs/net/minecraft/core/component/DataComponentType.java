// Plain stand-in for Minecraft's DataComponentType: the key of one kind of item stack component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
