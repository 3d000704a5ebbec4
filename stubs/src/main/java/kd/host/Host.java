// Stand-in for the host platform: boots the stand-in - the in-memory H2 database with the tables of every entity
// in the metadata, the seed data, a current user - and gives each thread its connection and new ids.
package kd.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.BusinessAppCache;
import kd.host.meta.Metadata;
import kd.host.orm.Orm;
import kd.host.orm.Schema;
import kd.host.orm.SeedData;
import kd.host.orm.Transactions;

public final class Host {
    public static final String URL = "jdbc:h2:mem:tac;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    /** the first id handed out by the sequence (seed data keeps its own, smaller ids) */
    public static final long FIRST_ID = 100_000_000_000L;
    /** the user the host signs in at boot */
    public static final long BOOT_USER_ID = 1L;
    public static final String USER_ENTITY = "bos_user";

    private static volatile boolean booted;
    private static volatile int generation;
    private static Connection keepAlive;
    private static final ThreadLocal<Connection> THREAD_CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<Integer> THREAD_GENERATION = new ThreadLocal<>();

    private Host() {
    }

    /** opens the database, creates the tables, loads the seed data and signs in a user; once */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        try {
            Class.forName("org.h2.Driver");
            keepAlive = DriverManager.getConnection(URL);
            try (Statement statement = keepAlive.createStatement()) {
                statement.execute("CREATE SEQUENCE IF NOT EXISTS host_id_seq START WITH " + FIRST_ID);
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
        if (RequestContext.peek() == null) {
            signIn();
        }
        booted = true;
        try {
            Schema.createAll();
            SeedData.loadAll();
            addBootUser();
        } catch (RuntimeException e) {
            // a half-built database is dropped so that the next boot starts over (and reports the error again)
            try (Statement statement = keepAlive.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException ignored) {
                // the boot's error is the one reported
            }
            generation++;
            booted = false;
            throw e;
        }
    }

    private static void signIn() {
        RequestContext context = new RequestContext();
        context.setCurrUserId(BOOT_USER_ID);
        RequestContext.set(context);
    }

    /** the signed-in user of the host is a row of the user entity, unless the seed data has it already */
    private static void addBootUser() {
        if (!Metadata.exists(USER_ENTITY) || !Metadata.get(USER_ENTITY).isStored()
                || Orm.loadSingle(USER_ENTITY, BOOT_USER_ID) != null) {
            return;
        }
        DynamicObject user = Orm.newObject(USER_ENTITY);
        user.set("id", BOOT_USER_ID);
        if (user.containsProperty("number")) {
            user.set("number", "administrator");
        }
        if (user.containsProperty("name")) {
            user.set("name", "administrator");
        }
        Orm.save(new DynamicObject[] {user});
    }

    /** drops everything and boots again */
    public static synchronized void reset() {
        if (keepAlive != null) {
            try (Statement statement = keepAlive.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            try {
                keepAlive.close();
            } catch (SQLException ignored) {
                // the database is dropped already
            }
            keepAlive = null;
        }
        generation++;
        Transactions.clearThread();
        EntityMetadataCache.clear();
        AppCache.clearAll();
        BusinessAppCache.clearAll();
        kd.bos.servicehelper.user.UserConfigServiceHelper.clearAll();
        booted = false;
        signIn();
        boot();
    }

    /** a new connection to the database (auto-commit) */
    public static Connection openConnection() {
        if (!booted) {
            boot();
        }
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the connection of the current thread: its open transaction's, else its own auto-commit one */
    public static Connection connection() {
        if (!booted) {
            boot();
        }
        Transactions.Frame frame = Transactions.current();
        if (frame != null) {
            return frame.getConnection();
        }
        Connection connection = THREAD_CONNECTION.get();
        try {
            if (connection == null || connection.isClosed() || THREAD_GENERATION.get() != generation) {
                connection = DriverManager.getConnection(URL);
                connection.setAutoCommit(true);
                THREAD_CONNECTION.set(connection);
                THREAD_GENERATION.set(generation);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return connection;
    }

    /** the next id of the sequence */
    public static long newId() {
        try (Statement statement = connection().createStatement();
             java.sql.ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR host_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
