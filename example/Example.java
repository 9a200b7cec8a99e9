/*
 * Runs the library's jobs once against the configured database. It creates the sequence table from
 * a script and makes sure example_orders has a row in it. It then prints the URL and a few ids,
 * and finally the daily table names for the next few days.
 */
import com.solnetro.db.manager.DatabaseManager;
import com.solnetro.db.util.TableRollingStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

/**
 * The library's example: a pooled connection, a script, table ids and daily table names.
 * Run from the project's root, after scripts/start-mariadb.sh (see README.md).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.executeFile("sql/vbSequencer.sql");

        Connection connection = manager.getConnection();
        // insert ignore leaves an existing row alone, so on a rerun the ids go on from the stored
        // next_id instead of restarting at 1.
        try (PreparedStatement insert = connection.prepareStatement("insert ignore into vbSequencer (table_name, next_id) values (?, ?)")) {
            insert.setString(1, "example_orders");
            insert.setLong(2, 1);
            insert.executeUpdate();
        }
        manager.freeConnection(connection);

        System.out.println("Database URL: " + manager.getDatabaseURL());
        // The first call reserves a block of ids and the second is served from it without reading
        // the table.
        System.out.println("Next id: " + manager.getNextSequenceId("example_orders"));
        System.out.println("Next id: " + manager.getNextSequenceId("example_orders"));
        System.out.println("Unbuffered id: " + manager.getNextSequenceIdUnbuffered("example_orders"));

        TableRollingStrategy strategy = new TableRollingStrategy();
        strategy.setUnit(TableRollingStrategy.DAILY);
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 3);
        // From now to three days later this prints one name for each calendar day touched, with
        // both ends included.
        System.out.println("Daily tables: " + strategy.getAllExtensions(start.getTimeInMillis(), end.getTimeInMillis()));
    }
}
