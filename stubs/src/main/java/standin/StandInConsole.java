// Stand-in for the host: the console sender; what it sees is printed as "console: <text>".
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The server console, which has every permission. */
public class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) server.show("console", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // Always true; on a server, default-false permissions stay false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
