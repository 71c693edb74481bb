// Plain stand-in for Minecraft's net.minecraft.ChatFormatting: the formats the mod styles its text with.
package net.minecraft;

public enum ChatFormatting {
    GRAY, GOLD, YELLOW, GREEN, RED, WHITE, BOLD
}
