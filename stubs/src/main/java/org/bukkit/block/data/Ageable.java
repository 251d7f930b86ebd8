// Stand-in for the Bukkit server API (host): block data with an age (crops).
package org.bukkit.block.data;

/** Block data that grows through ages 0..maximum. */
public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
