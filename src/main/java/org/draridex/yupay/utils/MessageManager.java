package org.draridex.yupay.utils;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;

/**
 * Texts of the messages file, with '&' colour codes and {name} placeholders filled from name/value
 * pairs. A key the file lacks shows as the key itself.
 */
public class MessageManager {

    private final FileConfiguration messages;

    public MessageManager(Yupay plugin, FileConfiguration messages) {
        this.messages = messages;
    }

    public String getMessage(String key) {
        // A missing key gives the key itself, with its '&' codes translated.
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, key));
    }

    public String getLogMessage(String key, Object... pairs) {
        // Colours are stripped before filling, so colour codes inside values reach the log.
        return fill(ChatColor.stripColor(getMessage(key)), pairs);
    }

    public void sendMessage(CommandSender sender, String key, Object... pairs) {
        // No prefix key gives an empty prefix, not the key name.
        String prefix = ChatColor.translateAlternateColorCodes('&', messages.getString("prefix", ""));
        sender.sendMessage(prefix + fill(getMessage(key), pairs));
    }

    public void sendRawMessage(CommandSender sender, String key, Object... pairs) {
        sender.sendMessage(fill(getMessage(key), pairs));
    }

    /**
     * 可点击的二维码链接，点击打开 url
     */
    public TextComponent createQRCodeComponent(double amount, String url) {
        String text = fill(getMessage("qr-link-text"), "amount", String.format("%.2f", amount));
        // Legacy colour codes in the text become component styles; the URL is opened as given.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(text));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(getMessage("qr-link-hover"))));
        return component;
    }

    /**
     * A player gets the component itself, the console its plain text.
     */
    public void sendJsonMessage(CommandSender sender, TextComponent component) {
        if (sender instanceof Player) {
            ((Player) sender).spigot().sendMessage(component);
        } else {
            // The console sees only the text, without the link target.
            sender.sendMessage(component.toPlainText());
        }
    }

    // Values are inserted after the colour codes are translated, so a value's '&' stays as typed.
    private static String fill(String text, Object... pairs) {
        // Reads name/value pairs, e.g. ("amount", 5) replaces every "{amount}" with "5"; a
        // trailing name without a value is ignored and a null value prints as "null".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return text;
    }
}
