package com.fenvaren.managers;

import com.fenvaren.FenvaRen;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Storage backend chosen by config {@code database.type}: yaml (default), sqlite or mysql.
 * Each store ("towns", "farmers") holds one serialised document per key: a table (name, data)
 * when connect() succeeded, else the list {@code entries} in {@code <store>.yml} in the data folder.
 */
public class SQLManager {

    private final FenvaRen plugin;
    /**
     * Null for yaml or after a failed connect(); load and save then use the YAML files.
     */
    private Connection connection;

    public SQLManager(FenvaRen plugin) {
        this.plugin = plugin;
    }

    public String getType() {
        // Lowercased, so "MySQL" selects mysql; any type other than sqlite or mysql acts as yaml.
        return plugin.getConfig().getString("database.type", "yaml").toLowerCase();
    }

    /**
     * Opens the database and creates the tables; returns false for yaml or when that fails
     * (the reason is logged), in which case YAML files are used.
     */
    public boolean connect() {
        String type = getType();
        if (!type.equals("sqlite") && !type.equals("mysql")) return false;
        try {
            // Loading the driver class registers it; DriverManager alone does not see drivers
            // inside a plugin jar.
            Class.forName(type.equals("sqlite") ? "org.sqlite.JDBC" : "org.mariadb.jdbc.Driver");
            if (type.equals("sqlite")) {
                // Created first so SQLite can make database.db on a first start.
                plugin.getDataFolder().mkdirs();
                connection = DriverManager.getConnection("jdbc:sqlite:"
                        + new File(plugin.getDataFolder(), "database.db").getAbsolutePath());
            } else {
                // mysql goes through the MariaDB driver and URL scheme; the defaults give
                // localhost:3306/fenvaren.
                connection = DriverManager.getConnection("jdbc:mariadb://"
                                + plugin.getConfig().getString("database.host", "localhost") + ":"
                                + plugin.getConfig().getInt("database.port", 3306) + "/"
                                + plugin.getConfig().getString("database.name", "fenvaren"),
                        plugin.getConfig().getString("database.user", "root"),
                        plugin.getConfig().getString("database.password", ""));
            }
            try (Statement st = connection.createStatement()) {
                for (String table : new String[]{"towns", "farmers"}) {
                    // name is the lowercase key, up to 64 characters, and the primary key, so
                    // there is one row per town or farmer.
                    st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                            + " (name VARCHAR(64) NOT NULL PRIMARY KEY, data LONGTEXT NOT NULL)");
                }
            }
            return true;
        } catch (SQLException | ClassNotFoundException e) {
            plugin.getLogger().severe("Could not connect to the " + type + " database, using YAML files: " + e.getMessage());
            // Reset so nothing uses a half-opened connection; load and save fall back to YAML.
            connection = null;
            return false;
        }
    }

    /** Returns every stored document of the store. */
    synchronized List<String> load(String store) {
        List<String> result = new ArrayList<>();
        if (connection == null) {
            File file = new File(plugin.getDataFolder(), store + ".yml");
            // A missing file means an empty store, as on a first start.
            if (file.exists()) result.addAll(YamlConfiguration.loadConfiguration(file).getStringList("entries"));
            return result;
        }
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT data FROM " + store)) {
            while (rs.next()) result.add(rs.getString(1));
        } catch (SQLException e) {
            // A failed query is logged and returns the rows read so far.
            plugin.getLogger().severe("Could not load " + store + ": " + e.getMessage());
        }
        return result;
    }

    /** Replaces the store's contents with the given documents by key, so removed keys are deleted. */
    synchronized void save(String store, Map<String, String> docs) {
        if (connection == null) {
            YamlConfiguration yaml = new YamlConfiguration();
            // Only the documents are written, not their keys; each document carries its own name.
            yaml.set("entries", new ArrayList<>(docs.values()));
            try {
                yaml.save(new File(plugin.getDataFolder(), store + ".yml"));
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save " + store + ".yml: " + e.getMessage());
            }
            return;
        }
        try {
            // One transaction, so the table is never left emptied by the DELETE without the new
            // rows.
            connection.setAutoCommit(false);
            try (Statement del = connection.createStatement();
                 PreparedStatement ins = connection.prepareStatement("INSERT INTO " + store + " (name, data) VALUES (?, ?)")) {
                del.executeUpdate("DELETE FROM " + store);
                for (Map.Entry<String, String> e : docs.entrySet()) {
                    ins.setString(1, e.getKey());
                    ins.setString(2, e.getValue());
                    ins.addBatch();
                }
                ins.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // Rolling back keeps the old rows when any insert fails; rethrown to be logged
                // below.
                connection.rollback();
                throw e;
            } finally {
                // Restored on both paths, since load() uses the same connection.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Could not save " + store + ": " + e.getMessage());
        }
    }
}
