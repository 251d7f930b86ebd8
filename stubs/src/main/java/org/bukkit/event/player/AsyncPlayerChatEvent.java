// Stand-in for the Bukkit server API (host): the AsyncPlayerChatEvent event.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A chat line typed by a player; cancelling stops it from being shown. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private String message;
    private final Set<Player> recipients;
    private boolean cancel;

    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
        this.recipients = players;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    /** The players who will see the message. */
    public Set<Player> getRecipients() {
        return recipients;
    }
}
