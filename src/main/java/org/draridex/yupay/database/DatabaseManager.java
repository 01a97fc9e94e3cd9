/*
 * Owns the plugin's database access. It reads the backend type and table names from config at
 * construction. On connect it either builds a HikariCP pool or tests a one-off direct connection,
 * then creates the tables and indexes. Every DAO gets connections through getConnection, which
 * returns a pooled one when a pool exists and opens a new direct one otherwise, so callers must
 * close each connection they receive. Table names are resolved once and exposed through getters
 * for the DAOs' SQL.
 */
package org.draridex.yupay.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.draridex.yupay.Yupay;

public class DatabaseManager {

    private final Yupay plugin;
    /**
     * Backend name from database.type, defaulting to sqlite, and compared case-insensitively
     * everywhere.
     */
    private final String type;
    /**
     * Null unless connect ran with pooling enabled. Whether it is set switches getConnection
     * between pooled and direct mode.
     */
    private HikariDataSource dataSource;
    private String paymentsTable;
    private String totalLevelsTable;
    private String bannedPlayersTable;
    private String tablePrefix;

    public DatabaseManager(Yupay plugin) {
        this.plugin = plugin;
        this.type = plugin.getConfig().getString("database.type", "sqlite");
        initTableNames();
    }

    /**
     * Must be called before any DAO query. Connection setup runs before initTables because
     * initTables calls getConnection, which depends on whether dataSource has been set.
     */
    public void connect() throws SQLException {
        boolean usePool = plugin.getConfig().getBoolean("database.connection-pool.enabled", false);

        if (usePool) {
            setupConnectionPool();
        } else {
            setupDirectConnection();
        }

        initTables();
    }

    private String buildMysqlJdbcUrl() {
        String host = plugin.getConfig().getString("database.mysql.host");
        String port = plugin.getConfig().getString("database.mysql.port");
        String database = plugin.getConfig().getString("database.mysql.database");
        String jdbcParams = plugin.getConfig().getString("database.mysql.jdbc-params");

        StringBuilder url = new StringBuilder("jdbc:mysql://").append(host).append(":").append(port).append("/").append(database);

        if (jdbcParams != null && !jdbcParams.isEmpty()) {
            url.append("?").append(jdbcParams);
        } else {
            url.append("?useSSL=false&useUnicode=true&characterEncoding=UTF-8&autoReconnect=true");
        }

        return url.toString();
    }

    private void setupConnectionPool() throws SQLException {
        HikariConfig hikariConfig = new HikariConfig();

        if (type.equalsIgnoreCase("mysql")) {
            String jdbcUrl = buildMysqlJdbcUrl();
            String username = plugin.getConfig().getString("database.mysql.username");
            String password = plugin.getConfig().getString("database.mysql.password");

            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(username);
            hikariConfig.setPassword(password);
        } else if (type.equalsIgnoreCase("sqlite")) {
            File dataFolder = plugin.getDataFolder();
            // The SQLite driver needs the parent folder to exist before it can create data.db.
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            String jdbcUrl = "jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath();

            hikariConfig.setJdbcUrl(jdbcUrl);
            hikariConfig.setUsername(null);
            hikariConfig.setPassword(null);

            // These prepared-statement cache settings are passed to the driver as data-source
            // properties and are set only on the SQLite path.
            hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
            hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
            hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        } else {
            throw new SQLException("不支持的数据库类型: " + type);
        }

        // Timeouts are in milliseconds. The defaults are 30 seconds to wait for a connection, 10
        // minutes idle, 30 minutes maximum lifetime, and a leak warning for any connection held
        // over 60 seconds.
        hikariConfig.setMaximumPoolSize(plugin.getConfig().getInt("database.connection-pool.max-pool-size", 10));
        hikariConfig.setMinimumIdle(plugin.getConfig().getInt("database.connection-pool.min-idle", 5));
        hikariConfig.setConnectionTimeout(plugin.getConfig().getLong("database.connection-pool.connection-timeout", 30000));
        hikariConfig.setIdleTimeout(plugin.getConfig().getLong("database.connection-pool.idle-timeout", 600000));
        hikariConfig.setMaxLifetime(plugin.getConfig().getLong("database.connection-pool.max-lifetime", 1800000));
        hikariConfig.setConnectionTestQuery("SELECT 1");
        hikariConfig.setLeakDetectionThreshold(60000);

        dataSource = new HikariDataSource(hikariConfig);

        // Borrowing one connection and running SELECT 1 makes a bad URL or bad credentials fail
        // inside connect with a SQLException, rather than at the first DAO call.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT 1");
        }

        plugin.getLogger().info(type + "数据库连接池初始化成功");
    }

    /**
     * Direct mode keeps no connection open. It only proves one can be opened, then closes it, and
     * later callers each open their own.
     */
    private void setupDirectConnection() throws SQLException {
        try (Connection connection = createDirectConnection();
             Statement stmt = connection.createStatement()) {
            stmt.execute("SELECT 1");
        }

        plugin.getLogger().info(type + "数据库直接连接测试成功");
    }

    /**
     * Called from the constructor, so table names reflect the config at construction and a later
     * config reload does not change them.
     */
    private void initTableNames() {
        tablePrefix = plugin.getConfig().getString("database.table-names.prefix", "");
        // Guards against a null prefix, which string concatenation would turn into the text "null"
        // in every table name. With prefix srv_, the payments table becomes srv_yu_payments.
        if (tablePrefix == null) {
            tablePrefix = "";
        }

        String paymentsTableConfig = plugin.getConfig().getString("database.table-names.payments", "yu_payments");
        paymentsTable = tablePrefix + paymentsTableConfig;

        String totalLevelsTableConfig = plugin.getConfig().getString("database.table-names.total-levels", "yu_total_levels");
        totalLevelsTable = tablePrefix + totalLevelsTableConfig;

        String bannedPlayersTableConfig = plugin.getConfig().getString("database.table-names.banned-players", "yu_banned_players");
        bannedPlayersTable = tablePrefix + bannedPlayersTableConfig;

        plugin.getLogger().info("使用表名配置: " + paymentsTable + ", " + totalLevelsTable + ", " + bannedPlayersTable);
    }

    private void initTables() throws SQLException {
        // MySQL spells the keyword AUTO_INCREMENT and SQLite spells it AUTOINCREMENT; the rest of
        // the DDL is shared.
        String autoIncrementKeyword = type.equalsIgnoreCase("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";

        try (Connection conn = getConnection(); Statement statement = conn.createStatement()) {
            String createPaymentsTable =
                "CREATE TABLE IF NOT EXISTS " + paymentsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrementKeyword + "," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(16) NOT NULL," +
                    "amount DOUBLE NOT NULL," +
                    "order_id VARCHAR(64) NOT NULL," +
                    "status VARCHAR(20) NOT NULL," +
                    "timestamp BIGINT NOT NULL" +
                    ")";
            statement.execute(createPaymentsTable);

            String createTotalLevelsTable =
                "CREATE TABLE IF NOT EXISTS " + totalLevelsTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrementKeyword + "," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "total_level INTEGER NOT NULL," +
                    "executed_time BIGINT NOT NULL" +
                    ")";
            statement.execute(createTotalLevelsTable);

            String createBannedTable =
                "CREATE TABLE IF NOT EXISTS " + bannedPlayersTable + " (" +
                    "id INTEGER PRIMARY KEY " + autoIncrementKeyword + "," +
                    "player_uuid VARCHAR(36) NOT NULL UNIQUE," +
                    "banned_time BIGINT NOT NULL," +
                    "reason VARCHAR(255)" +
                    ")";
            statement.execute(createBannedTable);

            createIndexes(statement);
        }
    }

    /**
     * Index names embed the full table name, so prefix srv_ yields idx_srv_yu_payments_order_id.
     * Errors here are logged at info level and do not fail connect.
     */
    private void createIndexes(Statement statement) throws SQLException {
        try {

            if (!type.equalsIgnoreCase("mysql")) {
                statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + paymentsTable + "_order_id ON " + paymentsTable + " (order_id)");
                // This unique index on (player_uuid, total_level) is the conflict target named by
                // the total-levels upsert.
                statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + totalLevelsTable + "_unique ON " + totalLevelsTable + " (player_uuid, total_level)");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_" + bannedPlayersTable + "_player_uuid ON " + bannedPlayersTable + " (player_uuid)");

                statement.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_player_uuid ON " + paymentsTable + " (player_uuid)");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_player_name ON " + paymentsTable + " (player_name)");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_status ON " + paymentsTable + " (status)");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_" + paymentsTable + "_timestamp ON " + paymentsTable + " (timestamp)");
            } else {

                // These statements carry no IF NOT EXISTS, so on a later start against an existing
                // schema they throw, and this inner catch absorbs that.
                try {
                    statement.execute("ALTER TABLE " + paymentsTable + " ADD UNIQUE (order_id)");
                    statement.execute("ALTER TABLE " + totalLevelsTable + " ADD UNIQUE (player_uuid, total_level)");

                    statement.execute("CREATE INDEX idx_" + paymentsTable + "_player_uuid ON " + paymentsTable + " (player_uuid)");
                    statement.execute("CREATE INDEX idx_" + paymentsTable + "_player_name ON " + paymentsTable + " (player_name)");
                    statement.execute("CREATE INDEX idx_" + paymentsTable + "_status ON " + paymentsTable + " (status)");
                    statement.execute("CREATE INDEX idx_" + paymentsTable + "_timestamp ON " + paymentsTable + " (timestamp)");
                } catch (SQLException e) {
                    // Ignored: the constraints and indexes may already exist
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().info("创建索引时出错: " + e.getMessage());
        }
    }

    /**
     * Pooled connections go back to the pool on close, while direct ones are closed outright, so
     * try-with-resources fits both.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource != null) {
            return dataSource.getConnection();
        } else {
            return createDirectConnection();
        }
    }

    /**
     * Any type other than mysql opens the SQLite file data.db in the plugin's data folder.
     */
    private Connection createDirectConnection() throws SQLException {
        if (type.equalsIgnoreCase("mysql")) {
            String jdbcUrl = buildMysqlJdbcUrl();
            String username = plugin.getConfig().getString("database.mysql.username");
            String password = plugin.getConfig().getString("database.mysql.password");

            return DriverManager.getConnection(jdbcUrl, username, password);

        }
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        String url = "jdbc:sqlite:" + new File(dataFolder, "data.db").getAbsolutePath();
        return DriverManager.getConnection(url);
    }

    public String getPaymentsTable() {
        return paymentsTable;
    }

    public String getTotalLevelsTable() {
        return totalLevelsTable;
    }

    public String getBannedPlayersTable() {
        return bannedPlayersTable;
    }

    /**
     * Only a pool needs closing here, since users close their direct connections themselves.
     * Failures are logged, not thrown, so shutdown continues.
     */
    public void close() {
        try {
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
                plugin.getLogger().info("数据库连接池已关闭");
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "关闭数据库连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * True once connect has built a pool; close does not reset it.
     */
    public boolean isConnectionPoolEnabled() {
        return dataSource != null;
    }
}
