// Console start of the stand-in server: java -jar stand-ins-1.0.jar <plugin jar>, in the server folder.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("用法: java -jar stand-ins-1.0.jar <插件 jar>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File("."));
        server.loadAndEnable(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.replaceAll("^\\s+", "").split(" ", 3);
            try {
                switch (words[0]) {
                    case "":
                        break;
                    case "as":
                        server.runAs(words[1], words[2]);
                        break;
                    case "op":
                        server.op(words[1]);
                        break;
                    case "tab":
                        server.tabComplete(words[1], words.length > 2 ? words[2] : "").forEach(System.out::println);
                        break;
                    case "papi":
                        System.out.println(server.placeholders(words[1], words[2]));
                        break;
                    default:
                        server.runConsole(line.trim());
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("用法: <命令> | as <玩家> <命令> | op <玩家> | tab <玩家> <命令> | papi <玩家> <文本> | stop");
            }
            server.awaitIdle();
        }
        server.stop();
        System.exit(0);
    }
}
