package org.draridex.yupay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.StandInServer;

/**
 * Starts the stand-in server in target/servers/NAME with the plugin from target/classes, on the
 * shipped config.yml changed by the given path/value pairs.
 */
final class Servers {

    private Servers() {
    }

    static StandInServer start(String name, Object... settings) throws IOException {
        File folder = new File("target/servers/" + name);
        // Children sort after their parents, so reverse order deletes files before their folders.
        // Each run then starts with no data.db or config.
        if (folder.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Settings are path/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
        // With no settings, no config.yml is written here.
        if (settings.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(new File(folder, "plugins/Yupay/config.yml"));
        }
        StandInServer server = StandInServer.start(folder);
        server.loadAndEnable(new File("target/classes"));
        return server;
    }

    /** The text of a messages.yml entry without colour codes, placeholders filled. */
    static String msg(String key, Object... pairs) {
        return Yupay.getInstance().getMessageManager().getLogMessage(key, pairs);
    }

    /** The last line the console got for a command line. */
    static String last(StandInServer server, String line) {
        java.util.List<String> out = server.runConsole(line);
        // Throws if the command produced no output line.
        return out.get(out.size() - 1);
    }

    /** Stores a paid order through the plugin's own DAO. */
    static void paid(String player, double amount) {
        // This is the name-based UUID of "OfflinePlayer:" + name, which offline-mode Bukkit gives
        // the same player.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A fresh order id each call, so repeated payments by one player never share an id.
        String orderId = "T" + UUID.randomUUID();
        Yupay.getInstance().getPaymentDAO().createPayment(uuid, player, amount, orderId);
        Yupay.getInstance().getPaymentDAO().completePayment(orderId);
    }
}
