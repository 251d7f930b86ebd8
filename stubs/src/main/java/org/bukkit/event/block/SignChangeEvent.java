// Stand-in for the Bukkit server API (host): the SignChangeEvent event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player finishes editing a sign; cancelling keeps the old text. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player thePlayer;
    private final String[] theLines;
    private boolean cancel;

    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines) {
        super(theBlock);
        this.thePlayer = thePlayer;
        this.theLines = theLines;
    }

    public Player getPlayer() {
        return thePlayer;
    }

    public String[] getLines() {
        return theLines;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public String getLine(int index) {
        return theLines[index];
    }

    public void setLine(int index, String line) {
        theLines[index] = line;
    }
}
