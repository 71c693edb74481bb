// Plain stand-in for Minecraft's CommandBuildContext: the registries that command arguments read;
// the mod's arguments read none.
package net.minecraft.commands;

public class CommandBuildContext {
}
