/*
 * Reports whether the JVM's os.name property begins with Windows.
 */
package dalvedor.ui;

/**
 * Only the OS check that the server's classes use; this console server has no window.
 */
public class ServerFrame {

    public static boolean osIsWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

}
