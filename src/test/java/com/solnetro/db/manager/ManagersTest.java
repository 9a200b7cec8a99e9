/*
 * Runs the same tests once for each class that managers names, all against one shared database.
 * Each run fetches its manager through the static getInstance and reaches its methods only through
 * call and has. The sequence table is created once for the whole class. Each test writes rows or
 * tables named after the manager class, so parameter runs never share sequence rows or script
 * tables.
 */
package com.solnetro.db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The jobs of every connection manager, each taken through its getInstance as a caller takes it
 * and against the local MariaDB that the settings files name. The managers share no type, so
 * their methods are called by name; a job that a manager does not offer is skipped.
 */
@RunWith(Parameterized.class)
public class ManagersTest {

    /**
     * Every manager's settings must point at this one database, since the tests check it and all
     * share its vbSequencer table.
     */
    private static final String URL = "jdbc:mariadb://localhost:3306/backend";

    @Parameters(name = "{0}")
    public static List<String> managers() {
        return Arrays.asList("com.solnetro.db.manager.DatabaseManager", "databasemanager.DatabaseManager",
                "com.solnetro.db.manager.DBManagerSuccessful", "databasemanager.DBManagerSuccessful",
                "databasemanager.DBManagerFailed", "databasemanager.DBManagerReseller",
                "databasemanager.DBManagerSMS", "databasemanager.DBManagerPinProtector");
    }

    @Parameter
    public String className;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Object manager;

    @BeforeClass
    public static void createSequencer() throws Exception {
        // Runs once before all parameter runs; since every manager uses the same database, the
        // table it creates serves each of them.
        DatabaseManager.getInstance().executeFile("sql/vbSequencer.sql");
    }

    @Before
    public void getInstance() throws Exception {
        // getInstance is static, so it is invoked with a null receiver; it must take no arguments.
        manager = Class.forName(className).getMethod("getInstance").invoke(null);
    }

    @Test
    public void poolHandsOutReusesAndClosesConnections() throws Exception {
        assertEquals(URL, call("getDatabaseURL"));
        // Emptying the pool first means the next getConnection opens a fresh connection, whatever
        // earlier tests left behind.
        call("closeAllConnections");
        Connection connection = (Connection) call("getConnection");
        assertEquals(1L, queryLong(connection, "select 1"));
        call("freeConnection", connection);
        // The freed connection is the only free one, so it comes back as the same object.
        assertSame(connection, call("getConnection"));
        // Nothing is free now, so a new connection is opened.
        Connection second = (Connection) call("getConnection");
        assertNotSame(connection, second);

        call("closeAllConnections");
        // second was never freed, so this checks that closeAllConnections closes allocated
        // connections as well as free ones.
        assertTrue(connection.isClosed() && second.isClosed());
        // reLoad is called only where the manager offers it; either way, getConnection must still
        // work on the emptied pool.
        if (has("reLoad")) {
            call("reLoad");
        }
        Connection again = (Connection) call("getConnection");
        assertEquals(1L, queryLong(again, "select 1"));
        call("freeConnection", again);
    }

    @Test
    public void executeFileRunsTheScriptAndGoesOnPastAFailingStatement() throws Exception {
        assumeTrue(has("executeFile"));
        // Dots become underscores so the name is a valid unquoted table name, and each manager
        // gets its own table.
        String table = "script_" + className.replace('.', '_');
        File script = temp.newFile("script.sql");
        // The script checks several things: an upper-case DROP is recognised and statements over
        // two lines are joined. The comment and the select are skipped. The second insert fails on
        // the duplicate key, and the statements after it still run.
        Files.write(script.toPath(), Arrays.asList(
                "DROP TABLE IF EXISTS " + table + ";",
                "create table " + table + " (id int primary key,",
                "    name varchar(20));",
                "-- a comment, and a select, are skipped",
                "select * from " + table + ";",
                "insert into " + table + " values (1, 'one');",
                "insert into " + table + " values (1, 'again');",
                "update " + table + " set name = 'uno' where id = 1;",
                "insert into " + table,
                "    values (2, 'two');"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Failures are reported only on System.out, so it is captured here and put back in finally
        // even if executeFile throws.
        System.setOut(new PrintStream(printed, true));
        try {
            call("executeFile", script.getPath());
        } finally {
            System.setOut(out);
        }
        // The statement is printed as joined, without its trailing ';'.
        assertTrue(printed.toString().contains("Failed:insert into " + table + " values (1, 'again') Cause:"));
        Connection connection = (Connection) call("getConnection");
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("select group_concat(id, name order by id) from " + table)) {
            rows.next();
            // group_concat joins id and name within a row and the rows with commas, so rows (1,
            // uno) and (2, two) read 1uno,2two.
            assertEquals("1uno,2two", rows.getString(1));
        } finally {
            call("freeConnection", connection);
        }
    }

    @Test
    public void sequenceIdsComeFromBlocksOf100ReservedInVbSequencer() throws Exception {
        assumeTrue(has("getNextSequenceId"));
        String table = "buffered_" + className;
        setNextId(table, 500);
        // All 100 ids, 500 to 599, come from the one block reserved by the first call. id is a
        // long, so it boxes to Long and equals the returned Long; an int would box to Integer and
        // fail.
        for (long id = 500; id < 600; id++) {
            assertEquals(id, call("getNextSequenceId", table));
        }
        // The connection goes back to the pool committing each statement, so a caller's write is
        // kept and its read holds no lock that would stop another process reserving ids.
        Connection connection = (Connection) call("getConnection");
        call("freeConnection", connection);
        assertTrue(connection.getAutoCommit());
        // The first reservation already stored 600, and the other 99 ids came from the cache
        // without touching the table.
        assertEquals(600L, nextId(table));
        // The block is used up (currentID equals maxID, 600), so this call reserves again: it
        // reads 600 and stores 700.
        assertEquals(600L, call("getNextSequenceId", table));
        assertEquals(700L, nextId(table));
    }

    @Test
    public void aReservationThatFailsServesNoId() throws Exception {
        assumeTrue(has("getNextSequenceId"));
        // No row exists for this name, so the reservation fails, and its SQLException reaches
        // assertThrows through call.
        assertThrows(SQLException.class, () -> call("getNextSequenceId", "missing_" + className));
        String table = "refused_" + className;
        setNextId(table, 500);
        // The trigger makes the update fail for this test's rows only, after the select has
        // already read 500.
        execute("create trigger refuse_update before update on vbSequencer for each row"
                + " if new.table_name like 'refused%' then signal sqlstate '45000'; end if");
        try {
            assertThrows(SQLException.class, () -> call("getNextSequenceId", table));
        } finally {
            execute("drop trigger refuse_update");
        }
        // The failed reservation left no usable block, so this call reads 500 again, and this time
        // the update stores 600.
        assertEquals(500L, call("getNextSequenceId", table));
        assertEquals(600L, nextId(table));
    }

    @Test
    public void unbufferedSequenceIdMovesNextIdOnByOne() throws Exception {
        assumeTrue(has("getNextSequenceIdUnbuffered"));
        String table = "unbuffered_" + className;
        setNextId(table, 500);
        // Each unbuffered call reads next_id and stores one more, with no cached block: 500, then
        // 501, leaving 502.
        assertEquals(500L, call("getNextSequenceIdUnbuffered", table));
        assertEquals(501L, call("getNextSequenceIdUnbuffered", table));
        assertEquals(502L, nextId(table));
    }

    /**
     * replace into overwrites any row left from an earlier run, so each test starts from a known
     * next_id.
     */
    private void setNextId(String table, long nextId) throws Exception {
        Connection connection = (Connection) call("getConnection");
        try (PreparedStatement replace = connection.prepareStatement("replace into vbSequencer (table_name, next_id) values (?, ?)")) {
            replace.setString(1, table);
            replace.setLong(2, nextId);
            replace.executeUpdate();
        } finally {
            call("freeConnection", connection);
        }
    }

    private void execute(String sql) throws Exception {
        Connection connection = (Connection) call("getConnection");
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } finally {
            call("freeConnection", connection);
        }
    }

    private long nextId(String table) throws Exception {
        Connection connection = (Connection) call("getConnection");
        try (PreparedStatement select = connection.prepareStatement("select next_id from vbSequencer where table_name = ?")) {
            select.setString(1, table);
            try (ResultSet rows = select.executeQuery()) {
                assertTrue(rows.next());
                return rows.getLong(1);
            }
        } finally {
            call("freeConnection", connection);
        }
    }

    private static long queryLong(Connection connection, String sql) throws Exception {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            assertTrue(rows.next());
            return rows.getLong(1);
        }
    }

    /**
     * Looks only at public methods, inherited ones included, and matches the name alone.
     */
    private boolean has(String name) {
        return Arrays.stream(manager.getClass().getMethods()).anyMatch(method -> method.getName().equals(name));
    }

    /**
     * Picks the first public method with this name and argument count, without checking argument
     * types. The manager's own exception is rethrown unwrapped, so assertThrows sees it directly.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(manager, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        // Reached when the manager has no such method, which fails the test.
        throw new NoSuchMethodException(name);
    }
}
