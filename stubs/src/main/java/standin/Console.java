// The stand-in server's console, not a Minecraft server's: starts the server with the plug-in on the classpath, ticking
// 20 times a second, and runs each typed line (the README lists them) on the server thread. The argument no-economy
// starts it with Vault but no economy behind it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        StandInServer server = serverThread.submit(() -> {
            StandInServer started = new StandInServer(new File("plugins"), !Arrays.asList(args).contains("no-economy"), System.out::println);
            started.loadPlugin();
            return started;
        }).get();
        serverThread.scheduleAtFixedRate(() -> server.tick(1), 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            try {
                if (words[0].equals("wait")) {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } else if (!words[0].isEmpty()) {
                    serverThread.submit(() -> run(server, words[0], words.length > 1 ? words[1] : "")).get();
                    // A few ticks between two lines, as between a player's actions: what the line scheduled shows before the next
                    Thread.sleep(150);
                }
            } catch (RuntimeException | ExecutionException e) {
                System.out.println("Cannot read \"" + line + "\": " + e);
            }
        }
        serverThread.submit(server::stop).get();
        serverThread.shutdown();
    }

    private static void run(StandInServer server, String first, String rest) {
        if (first.equals("join")) {
            server.join(rest);
        } else if (first.equals("console")) {
            server.dispatchCommand(server.console, rest);
        } else {
            String name = first.equals("op") || first.equals("quit") || first.equals("money") ? rest : first;
            StandInPlayer player = server.getPlayer(name);
            String[] action = rest.split("\\s+", 2);
            if (player == null) {
                System.out.println("No player named " + name + " is online");
            } else if (first.equals("op")) {
                // Sets only a flag on this player object, unlike a Minecraft server, whose op
                // command also saves the operator to ops.json; here the flag lasts only until this
                // console stops.
                player.setOp(true);
                System.out.println("Made " + player.getName() + " a server operator");
            } else if (first.equals("quit")) {
                server.quit(player);
            } else if (first.equals("money")) {
                System.out.printf("%s has %.2f%n", player.getName(), server.economy.getBalance(player));
            } else if (rest.startsWith("/")) {
                server.dispatchCommand(player, rest);
            } else if (action[0].equals("click")) {
                server.click(player, Integer.parseInt(action[1].trim()));
            } else if (action[0].equals("chat")) {
                server.chat(player, action.length > 1 ? action[1] : "");
            } else {
                System.out.println("Unknown line; see the README for the console's lines");
            }
        }
    }
}
