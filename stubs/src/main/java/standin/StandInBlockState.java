// Stand-in for the host: block state snapshots (plain, container and sign).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block's data; update() writes it back. */
public class StandInBlockState implements BlockState {
    protected final StandInBlock block;
    private final BlockData data;

    StandInBlockState(StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    /** Writes the snapshot back; without force only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force) {
        if (!force && block.getType() != getType()) return false;
        block.setBlockData(data);
        return true;
    }

    /** Snapshot of a container (its items stay with the block). */
    public static class ContainerState extends StandInBlockState implements TileState {
        ContainerState(StandInBlock block) {
            super(block);
        }
    }

    /** Snapshot of a sign with its four lines. */
    public static class SignState extends StandInBlockState implements Sign {
        private final String[] lines;
        private boolean editable;

        SignState(StandInBlock block) {
            super(block);
            StandInChunk.Rec r = block.rec(false);
            this.lines = r == null ? new String[] {"", "", "", ""} : r.lines.clone();
        }

        @Override
        public String[] getLines() {
            return lines.clone();
        }

        @Override
        public String getLine(int index) {
            return lines[index];
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }

        @Override
        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        @Override
        public boolean update(boolean force) {
            if (!super.update(force)) return false;
            StandInChunk.Rec r = block.rec(false);
            if (r != null) r.lines = lines.clone();
            return true;
        }
    }
}
