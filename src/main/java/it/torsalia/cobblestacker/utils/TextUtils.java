package it.torsalia.cobblestacker.utils;

import net.minecraft.network.chat.Component;

public class TextUtils {

    /**
     * Turns "&" followed by a legacy code (0-9, a-f, k-o, r, either case) into the section sign and
     * that code. Any other "&" stays. For example, "&7x&f12 &eZombie" gives "§7x§f12 §eZombie".
     */
    public static Component colorize(String text) {
        return Component.literal(text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
    }
}
