// Stand-in for the Bukkit server API (host): the state of a block that holds contents.
package org.bukkit.block;

/** A block state with contents of its own (a sign's lines, a container's items). */
public interface TileState extends BlockState {
}
