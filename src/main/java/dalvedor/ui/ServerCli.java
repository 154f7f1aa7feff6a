/*
 * Command-line entry point: main builds a ServerCli, whose constructor loads preferences and then
 * starts the server. When no password is stored, it asks for one twice on the console. Before each
 * start it installs a default uncaught exception handler that tears down and restarts the server.
 * On the first start only, it adds a shutdown hook that saves preferences and stops the server at
 * JVM exit. The server field is shared by startServer, the handler and the hook, so both callbacks
 * act on the latest instance.
 */
package dalvedor.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import dalvedor.Log;
import dalvedor.DalveDor;

public class ServerCli {

    PreferencesHandler prefHandler;
    DalveDor server;

    public ServerCli()
    {
        loadPreferences();
        startServer();
    }

    private void loadPreferences()
    {
        prefHandler = new PreferencesHandler();
        prefHandler.loadPreferences();
    }

    private void savePreferences()
    {
        prefHandler.savePreferences();
    }

    private void startServer()
    {
        // A newly entered password is kept in memory here and written to storage only by quit.
        String password = prefHandler.getPassword();
        if (password == null)
        {
            // first start
            password = askForPassword();
            prefHandler.setPassword(password);
        }

        // Installed on every start, so each restart replaces the default handler with a fresh one.
        setExceptionHandler();
        if (server == null) // a restart keeps the first hook, which stops the current server
            setShutdownHook();

        // A new instance on every start replaces the old reference, so quit stops whichever server
        // is current.
        server = new DalveDor();
        server.setPassword(password);

        try {
            server.startServer(prefHandler.getPort());
            // The logging option is applied only after startServer has succeeded.
            DalveDor.getLog().setLogLauncherOutput(prefHandler.getLogOutput());
        }
        catch (IOException e)
        {
            System.out.println("Unable to start server: " + e.getMessage());
            System.out.println("Exiting");
            // Exiting with status 1 also runs the shutdown hook.
            System.exit(1);
        }
    }

    private String askForPassword()
    {
        System.out.println("This seems to be the first time you start Remote Launcher Server.");
        System.out.println("Please set a password.");
        System.out.print("Enter password: ");

        // Both lines are read from the same reader, in order: password first, then the
        // confirmation.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        try
        {
            String password = br.readLine();
            System.out.flush();
            System.out.print("Verify password: ");

            String verifyPassword = br.readLine();
            System.out.flush();

            // A mismatch, or no input, ends the process with status 1 instead of asking again.
            if (password != null && password.equals(verifyPassword))
            {
                System.out.println("Passwords match!");
                return password;
            }
            else
            {
                System.out.println("Passwords didn't match. Please try again.");
                System.exit(1);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when reading throws, so the caller gets null.
        return null;
    }

    private void quit()
    {
        // Preferences are saved before the server is stopped.
        savePreferences();
        server.stopServer();
    }

    private void setShutdownHook()
    {
        final Log log = DalveDor.getLog();

        // Runs when the JVM shuts down, including after System.exit.
        Thread shutdownThread = new Thread()
        {
            @Override
            public void run()
            {
                log.info("Recevied shutdown event. Exiting.");
                quit();
            }
        };

        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }

    private void setExceptionHandler()
    {
        final Log log = DalveDor.getLog();

        Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                log.info("Got uncaught exception: " + e.getMessage());
                log.info("Please report this to the developers.");
                log.stackTrace(e);
                e.printStackTrace();

                // restart the server after an unexpected failure
                server.destroyServer();
                server.stopServer();
                startServer();
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    public static void main(String[] args)
    {
        new ServerCli();
    }
}
