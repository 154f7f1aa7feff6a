/*
 * Keeps server and window settings in memory and moves them to and from a per-user java.util.prefs
 * node. Callers construct it, call loadPreferences to fill the fields with stored values or
 * defaults, then read and change them through the getters and setters. Finally they call
 * savePreferences to write everything back. Until loadPreferences runs, the fields hold Java
 * defaults (false, 0, null), not the defaults used there.
 */
package dalvedor.ui;

import java.util.prefs.Preferences;

public class PreferencesHandler {

    /**
     * An absolute path, so the node sits directly under the user root.
     */
    private final String RL_PREFS_NODE              = "/DalveDor/preferences";
    private final String KEY_WINDOW_WIDTH           = "WINDOW_WIDTH";
    private final String KEY_WINDOW_HEIGHT          = "WINDOW_HEIGHT";
    private final String KEY_WINDOW_LOCATION_X      = "WINDOW_LOCATION_X";
    private final String KEY_WINDOW_LOCATION_Y      = "WINDOW_LOCATION_Y";
    private final String KEY_START_MINIMIZED        = "START_MINIMIZED";
    private final String KEY_PASSWORD               = "PASSWORD";
    private final String KEY_PORT                   = "PORT";
    private final String KEY_LOG_OUTPUT             = "LOG_OUTPUT";

    private boolean startMinimized;
    private boolean logOutput;
    private int windowWidth;
    private int windowHeight;
    private int windowLocationX;
    private int windowLocationY;
    private int port;
    private String password;

    private Preferences prefs;

    public PreferencesHandler()
    {
        // node() creates the node if it does not exist yet, so the first run starts from an empty
        // node.
        prefs = Preferences.userRoot().node(RL_PREFS_NODE);
    }

    public void loadPreferences()
    {
        startMinimized  = prefs.getBoolean(KEY_START_MINIMIZED, false);
        // On a first run the window is 500 by 500 at (200, 200).
        windowWidth     = prefs.getInt(KEY_WINDOW_WIDTH, 500);
        windowHeight    = prefs.getInt(KEY_WINDOW_HEIGHT, 500);
        windowLocationX = prefs.getInt(KEY_WINDOW_LOCATION_X, 200);
        windowLocationY = prefs.getInt(KEY_WINDOW_LOCATION_Y, 200);
        // Port 4444 is used when none has been stored.
        setPort(prefs.getInt(KEY_PORT, 4444));
        setLogOutput(prefs.getBoolean(KEY_LOG_OUTPUT, false));

        // The password is stored as a byte array, and the null default means none was ever saved;
        // ServerCli treats that as a first start.
        byte[] bytePass = prefs.getByteArray(KEY_PASSWORD, null);
        if (bytePass == null)
        {
            setPassword(null);
        }
        else
        {
            // Decodes with the platform default charset, matching getBytes in savePreferences.
            setPassword(new String(bytePass));
        }
    }

    public void savePreferences()
    {
        try
        {
            prefs.putBoolean(KEY_START_MINIMIZED, startMinimized);
            prefs.putInt(KEY_WINDOW_WIDTH, windowWidth);
            prefs.putInt(KEY_WINDOW_HEIGHT, windowHeight);
            prefs.putInt(KEY_WINDOW_LOCATION_X, windowLocationX);
            prefs.putInt(KEY_WINDOW_LOCATION_Y, windowLocationY);
            prefs.putInt(KEY_PORT, port);
            prefs.putBoolean(KEY_LOG_OUTPUT, logOutput);
            // A null password leaves any stored value in place instead of removing it.
            if (password != null)
            {
                prefs.putByteArray(KEY_PASSWORD, password.getBytes());
            }

            // flush pushes the changes to the backing store; sync also reads in changes made
            // elsewhere.
            prefs.flush();
            prefs.sync();

        }
        catch (Exception e)
        {
            // Any failure is printed and swallowed, and the in-memory values are kept.
            System.out.println("Error saving preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean getStartMinimized()
    {
        return startMinimized;
    }

    public void setStartMinimized(boolean startMinimized)
    {
        this.startMinimized = startMinimized;
    }

    public int getWindowWidth()
    {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth)
    {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight()
    {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight)
    {
        this.windowHeight = windowHeight;
    }

    public int getWindowLocationX()
    {
        return windowLocationX;
    }

    public void setWindowLocationX(int windowLocationX)
    {
        this.windowLocationX = windowLocationX;
    }

    public int getWindowLocationY()
    {
        return windowLocationY;
    }

    public void setWindowLocationY(int windowLocationY)
    {
        this.windowLocationY = windowLocationY;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean getLogOutput()
    {
        return logOutput;
    }

    public void setLogOutput(boolean logOutput)
    {
        this.logOutput = logOutput;
    }

}
