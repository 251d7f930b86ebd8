// Stand-in for the host: a present, enabled plug-in such as Vault or PlaceholderAPI.
package standin;

/** An empty plug-in that only makes a host plug-in present. */
public class HostPlugin extends org.bukkit.plugin.java.JavaPlugin {
}
