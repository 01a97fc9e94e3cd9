// Part of the stand-in server: what a command sender is sent is kept (colour codes stripped) and printed.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public abstract class StandInSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final String prefix;

    StandInSender(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void sendMessage(String message) {
        String text = ChatColor.stripColor(message);
        messages.add(text);
        show(text);
    }

    void show(String text) {
        System.out.println(prefix + text);
    }

    public List<String> getMessages() {
        return messages;
    }
}
