/*
 * Starts a fresh server on the shipped config and checks what enabling leaves in the data folder:
 * the files, and three yu_ tables in the SQLite store. It then compares help output for the
 * console and for a plain player, stops the server, and reads the log for the disable message and
 * for any exception.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** Start and stop: the plugin starts with the shipped config, answers help by permission, stops. */
class StartTest {

    @Test
    void startsWithDefaultConfigAnswersHelpAndStops() throws Exception {
        StandInServer server = Servers.start("start");
        File data = new File("target/servers/start/plugins/Yupay");
        for (String name : new String[] {"config.yml", "messages.yml", "pems", "certs", "data.db"}) {
            // The file name is passed as the message, so a failure names the missing entry.
            assertTrue(new File(data, name).exists(), name);
        }
        List<String> tables = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "data.db").getAbsolutePath());
             ResultSet rs = conn.getMetaData().getTables(null, null, "yu_%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        assertEquals(3, tables.size(), tables.toString());

        List<String> console = server.runConsole("yupay help");
        List<String> player = server.runAs("Alice", "yupay");
        // The console sees more help lines than Alice, and "ban" serves as a marker of text only
        // the console is shown.
        assertTrue(console.size() > player.size(), console + " / " + player);
        assertTrue(String.join("\n", console).contains("ban"), console.toString());
        assertFalse(String.join("\n", player).contains("ban"), player.toString());

        server.stop();
        String log = String.join("\n", server.getLogLines());
        assertTrue(log.contains(Servers.msg("plugin-disabled")), log);
        // Any "Exception" text anywhere in the log fails the test, including stack traces from
        // start, the commands or the stop.
        assertFalse(log.contains("Exception"), log);
    }
}
