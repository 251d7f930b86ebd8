// Stand-in for the host: item meta implementation (display name, lore; skull owner for heads).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Item meta that keeps the display name and lore exactly as set. */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** A new empty meta for the material: a SkullMeta for PLAYER_HEAD. */
    public static ItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** Whether the meta can be applied to the material. */
    public static boolean suits(ItemMeta meta, Material type) {
        return !(meta instanceof SkullMeta) || type == Material.PLAYER_HEAD;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta m = (StandInItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(displayName, ((StandInItemMeta) o).displayName)
                && Objects.equals(lore, ((StandInItemMeta) o).lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }

    /** Meta of a player head. */
    public static class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && owner == null;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(owner == null ? null : owner.getUniqueId(),
                    ((Skull) o).owner == null ? null : ((Skull) o).owner.getUniqueId());
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + (owner == null ? 0 : owner.getUniqueId().hashCode());
        }
    }
}
