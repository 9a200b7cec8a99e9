package databasemanager.xml;

import databasemanager.DatabaseConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the database entries of a settings file:
 * <pre>
 * &lt;databases&gt;
 *     &lt;database id="1" default="true"&gt;
 *         &lt;driver&gt;...&lt;/driver&gt; &lt;url&gt;...&lt;/url&gt; &lt;user&gt;...&lt;/user&gt; &lt;password&gt;...&lt;/password&gt;
 *     &lt;/database&gt;
 * &lt;/databases&gt;
 * </pre>
 */
@Deprecated
public class DatabaseXMLDAO {

    private final List<DatabaseConnection> m_databaseConnections = new ArrayList<>();

    /**
     * Reads the settings file.
     * @param fileName the file's path, relative to the working directory.
     */
    public DatabaseXMLDAO(String fileName) throws Exception {
        NodeList databases = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(fileName)).getElementsByTagName("database");
        for (int i = 0; i < databases.getLength(); i++) {
            Element database = (Element) databases.item(i);
            String id = database.getAttribute("id");
            m_databaseConnections.add(new DatabaseConnection(getText(database, "driver"),
                    getText(database, "url"), getText(database, "user"), getText(database, "password"),
                    Boolean.parseBoolean(database.getAttribute("default")), id.isEmpty() ? -1L : Long.parseLong(id)));
        }
    }

    /**
     * Returns the entry marked default, or the first entry where none is.
     */
    public DatabaseConnection getDefaultDatabaseConnection() {
        for (DatabaseConnection databaseConnection : m_databaseConnections) {
            if (databaseConnection.isDefaultDatabase()) {
                return databaseConnection;
            }
        }
        return m_databaseConnections.isEmpty() ? null : m_databaseConnections.get(0);
    }

    private static String getText(Element database, String tag) {
        NodeList nodes = database.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
