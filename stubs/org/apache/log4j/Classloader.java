package org.apache.log4j;

/**
 * Stand-in: no log4j release has this class. Both DatabaseManager classes build one from an
 * application name and version and load their implementation through it; it hands every class
 * on to the loader of the application's own classes.
 */
public class Classloader extends ClassLoader {

    public Classloader(String applicationName, String version) {
        super(Classloader.class.getClassLoader());
    }
}
