/*
 * Checks how DatabaseConnection decides equality and prints itself, and how the DBManagerReseller
 * singleton picks its active database when it rereads an XML settings file. The reload test points
 * the shared static file name at a temporary file and rewrites it between reLoad calls. It then
 * restores both the name and the loaded state so later tests see the original settings.
 */
package databasemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

    private static final String DRIVER = "org.mariadb.jdbc.Driver";
    private static final String URL = "jdbc:mariadb://localhost:3306/backend";
    private static final String OTHER_URL = "jdbc:mariadb://127.0.0.1:3306/backend";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void equalsComparesUrlDriverUserAndPasswordOnly() {
        DatabaseConnection connection = new DatabaseConnection(DRIVER, URL, "backend", "backend", true, 1);
        assertEquals(connection, new DatabaseConnection(DRIVER, URL, "backend", "backend", false, 2));
        assertNotEquals(connection, new DatabaseConnection(DRIVER, OTHER_URL, "backend", "backend"));
        assertNotEquals(connection, new DatabaseConnection("other.Driver", URL, "backend", "backend"));
        assertNotEquals(connection, new DatabaseConnection(DRIVER, URL, "other", "backend"));
        assertNotEquals(connection, new DatabaseConnection(DRIVER, URL, "backend", "other"));
        // A null password does not equal "backend". The two-argument form, which has no login,
        // differs from a full login in either order, so equals must handle nulls on both sides.
        assertNotEquals(connection, new DatabaseConnection(DRIVER, URL, "backend", null));
        assertNotEquals(connection, new DatabaseConnection(DRIVER, URL));
        assertNotEquals(new DatabaseConnection(DRIVER, URL), connection);
        assertEquals(new DatabaseConnection(DRIVER, URL), new DatabaseConnection(DRIVER, URL));
        // Two null user names still compare equal.
        assertEquals(new DatabaseConnection(DRIVER, URL, null, "backend"), new DatabaseConnection(DRIVER, URL, null, "backend"));
        assertNotEquals(connection, URL);
    }

    @Test
    public void printShowsTheLoginOnlyWhereOneIsSet() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        new DatabaseConnection(DRIVER, URL, "backend", "secret", true, 7).print(new PrintStream(printed, true));
        new DatabaseConnection(DRIVER, OTHER_URL).print(new PrintStream(printed, true));
        // The full entry prints its user and password, while the two-argument entry omits them and
        // reports ID -1 and not default. Both streams write into one buffer, so the order of the
        // two print calls matters.
        assertEquals(String.join(System.lineSeparator(), "ID=7", "DRIVER CLASS NAME=" + DRIVER, "DATABASE URL=" + URL,
                "IS DEFAULT=true", "USER NAME=backend", "PASSWORD=secret", "ID=-1", "DRIVER CLASS NAME=" + DRIVER,
                "DATABASE URL=" + OTHER_URL, "IS DEFAULT=false", ""), printed.toString());
    }

    @Test
    public void reLoadTakesTheEntryMarkedDefaultOrElseTheFirst() throws Exception {
        DBManagerReseller manager = DBManagerReseller.getInstance();
        String fileName = DBManagerReseller.XML_FILE_NAME;
        File settings = temp.newFile("settings.xml");
        try {
            DBManagerReseller.XML_FILE_NAME = settings.getPath();
            // The default attribute on the second entry wins over position.
            write(settings, database(OTHER_URL, "") + database(URL, " default=\"true\""));
            manager.reLoad();
            assertEquals(URL, manager.getDatabaseURL());
            // default="false" does not mark an entry, so the first one is chosen.
            write(settings, database(OTHER_URL, " default=\"false\"") + database(URL, ""));
            manager.reLoad();
            assertEquals(OTHER_URL, manager.getDatabaseURL());
        } finally {
            DBManagerReseller.XML_FILE_NAME = fileName;
            manager.reLoad();
        }
    }

    /**
     * The attributes text goes straight into the opening tag, so it must be empty or start with a
     * space.
     */
    private static String database(String url, String attributes) {
        return "<database" + attributes + "><driver>" + DRIVER + "</driver><url>" + url
                + "</url><user>backend</user><password>backend</password></database>";
    }

    private static void write(File settings, String databases) throws Exception {
        Files.writeString(settings.toPath(), "<databases>" + databases + "</databases>");
    }
}
