// Plain stand-in for Minecraft's Component (with MutableComponent folded in): literal text, appended
// siblings and a style; getString() gives the text as written.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.ChatFormatting;

public final class Component {
    private final StringBuilder text;
    private List<ChatFormatting> style = List.of();

    private Component(String text) {
        this.text = new StringBuilder(text);
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public Component append(Component sibling) {
        text.append(sibling.getString());
        return this;
    }

    public Component withStyle(ChatFormatting... formats) {
        style = List.of(formats);
        return this;
    }

    public String getString() {
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.getString().equals(getString()) && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }
}
