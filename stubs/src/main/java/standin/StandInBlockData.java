// Stand-in for the host: block data implementations (plain, ageable, directional, cocoa, wall sign, chest, cave vines).
package standin;

import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;

/** Block data of a material; subclasses add age and facing as the material has them. */
public class StandInBlockData implements BlockData {
    private static final Map<Material, Integer> MAX_AGE = Map.ofEntries(Map.entry(Material.WHEAT, 7), Map.entry(Material.CARROTS, 7),
            Map.entry(Material.POTATOES, 7), Map.entry(Material.BEETROOTS, 3), Map.entry(Material.NETHER_WART, 3), Map.entry(Material.COCOA, 2),
            Map.entry(Material.SWEET_BERRY_BUSH, 3), Map.entry(Material.MELON_STEM, 7), Map.entry(Material.PUMPKIN_STEM, 7),
            Map.entry(Material.CACTUS, 15), Map.entry(Material.SUGAR_CANE, 15), Map.entry(Material.KELP, 25), Map.entry(Material.BAMBOO, 1),
            Map.entry(Material.CAVE_VINES, 25), Map.entry(Material.FIRE, 15));
    private static final String DIRECTIONAL = ".*_(WALL_SIGN|WALL_HANGING_SIGN|DOOR|TRAPDOOR|BED|BUTTON)|(TRAPPED_|ENDER_)?CHEST|FURNACE|BLAST_FURNACE"
            + "|SMOKER|BARREL|DISPENSER|DROPPER|OBSERVER|PISTON|STICKY_PISTON|HOPPER|CARVED_PUMPKIN|(CHIPPED_|DAMAGED_)?ANVIL|LEVER|REPEATER|COMPARATOR";

    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** Default data of a material. */
    public static StandInBlockData of(Material m) {
        Integer max = MAX_AGE.get(m);
        if (m == Material.COCOA) return new Cocoa(m, max);
        if (max != null) return new Aged(m, max);
        if (m.name().endsWith("_WALL_SIGN")) return new WallSignData(m);
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new ChestData(m);
        if (m == Material.CAVE_VINES_PLANT) return new Vines(m);
        if (m.name().matches(DIRECTIONAL)) return new Facing(m);
        // Any material, item or block, gets plain data here, while Bukkit throws
        // IllegalArgumentException for a material that is not a block.
        return new StandInBlockData(m);
    }

    /** Parses "minecraft:cocoa[facing=south,age=0]" (prefix, brackets and properties optional). */
    public static StandInBlockData parse(String data) {
        String s = data.trim();
        if (s.startsWith("minecraft:")) s = s.substring(10);
        int b = s.indexOf('[');
        String name = b < 0 ? s : s.substring(0, b);
        StandInBlockData d;
        try {
            d = of(Material.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Could not parse data: " + data, e);
        }
        if (b >= 0) d.apply(s.substring(b + 1, s.endsWith("]") ? s.length() - 1 : s.length()));
        return d;
    }

    /** Applies "key=value,key=value". */
    public void apply(String properties) {
        for (String p : properties.split(",")) {
            if (p.isBlank()) continue;
            String[] kv = p.split("=", 2);
            if (kv.length != 2 || !set(kv[0].trim().toLowerCase(Locale.ROOT), kv[1].trim())) {
                throw new IllegalArgumentException("Could not parse data: " + getAsString() + " does not have property " + p);
            }
        }
    }

    /** Sets one property; false when this data has no such property. */
    protected boolean set(String key, String value) {
        return false;
    }

    protected String properties() {
        return "";
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        String p = properties();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (p.isEmpty() ? "" : "[" + p + "]");
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && getAsString().equals(d.getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    /** Data with an age (crops). */
    public static class Aged extends StandInBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        /**
         * Crops, fire, bamboo and cave vines get only an age here, without their other game
         * properties, such as berries on cave vines or the sides of fire.
         */
        Aged(Material m, int maximumAge) {
            super(m);
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) throw new IllegalArgumentException("age " + age + " is not within 0.." + maximumAge);
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }

        @Override
        protected boolean set(String key, String value) {
            if (!key.equals("age")) return false;
            setAge(Integer.parseInt(value));
            return true;
        }

        @Override
        protected String properties() {
            return "age=" + age;
        }
    }

    /** Data with a facing. */
    public static class Facing extends StandInBlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        Facing(Material m) {
            super(m);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        protected boolean set(String key, String value) {
            if (!key.equals("facing")) return false;
            // Any BlockFace is accepted, e.g. up for a wall sign, while Bukkit rejects a facing
            // that the block cannot have.
            facing = BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        }

        @Override
        protected String properties() {
            return "facing=" + facing.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Data of a sign hung on a wall. */
    public static class WallSignData extends Facing implements WallSign {
        WallSignData(Material m) {
            super(m);
        }
    }

    /** Cocoa: an age and a facing (towards the jungle log). */
    public static class Cocoa extends Aged implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        Cocoa(Material m, int maximumAge) {
            super(m, maximumAge);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        protected boolean set(String key, String value) {
            if (!key.equals("facing")) return super.set(key, value);
            facing = BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        }

        @Override
        protected String properties() {
            return super.properties() + ",facing=" + facing.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Chest: a facing and whether it is a single chest or the left or right half of a double chest. */
    public static class ChestData extends Facing implements Chest {
        private Type type = Type.SINGLE;

        ChestData(Material m) {
            super(m);
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        protected boolean set(String key, String value) {
            if (!key.equals("type")) return super.set(key, value);
            type = Type.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        }

        @Override
        protected String properties() {
            return super.properties() + ",type=" + type.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Cave vines (the body below the tip): whether they bear glow berries. */
    public static class Vines extends StandInBlockData implements CaveVinesPlant {
        private boolean berries;

        Vines(Material m) {
            super(m);
        }

        @Override
        public boolean isBerries() {
            return berries;
        }

        @Override
        public void setBerries(boolean berries) {
            this.berries = berries;
        }

        @Override
        protected boolean set(String key, String value) {
            if (!key.equals("berries")) return false;
            berries = Boolean.parseBoolean(value);
            return true;
        }

        @Override
        protected String properties() {
            return "berries=" + berries;
        }
    }
}
