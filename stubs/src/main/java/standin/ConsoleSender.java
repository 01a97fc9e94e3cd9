// Stand-in for the server console (CraftBukkit's ConsoleCommandSender): it has every permission.
package standin;

import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSender extends StandInSender implements ConsoleCommandSender {
    ConsoleSender() {
        super("");
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
