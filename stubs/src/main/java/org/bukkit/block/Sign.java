// Stand-in for the Bukkit server API (host): a sign block state.
package org.bukkit.block;

/** Sign state with four lines (front side). */
public interface Sign extends TileState {
    String[] getLines();

    String getLine(int index);

    void setLine(int index, String line);

    void setEditable(boolean editable);
}
