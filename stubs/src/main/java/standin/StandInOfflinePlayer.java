// Stand-in for the host: a player who is not online.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** An offline player known by UUID (and name, when the server has seen it). */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        StandInPlayer p = server.known(id);
        return p != null && p.hasPlayedBefore();
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(id);
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && id.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + name + ",uuid=" + id + "}";
    }
}
