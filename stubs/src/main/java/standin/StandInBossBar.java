// Stand-in for the host: a boss bar; its players see "[bossbar] <title>" when added or when the title changes.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar kept in memory. */
public class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(StandInServer server, String title) {
        this.server = server;
        this.title = title;
    }

    private void show(Player p) {
        if (visible && p.isOnline()) server.show(p.getName(), "[bossbar] " + title);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        boolean changed = !Objects.equals(this.title, title);
        this.title = title;
        if (changed) players.forEach(this::show);
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        show(player);
    }

    @Override
    public void removeAll() {
        players.clear();
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public void setVisible(boolean visible) {
        boolean show = visible && !this.visible;
        this.visible = visible;
        if (show) players.forEach(this::show);
    }
}
