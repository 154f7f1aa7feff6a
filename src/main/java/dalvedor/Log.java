/*
 * Writes messages to stdout and to a per-user log file, chosen the same way as the config file.
 * The constructor resolves the path, creates the file if needed and opens a non-append FileWriter,
 * so each new Log replaces the file's earlier content. Every write is flushed at once. If the
 * writer cannot be opened, messages still reach stdout and file writes are skipped.
 */
package dalvedor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import dalvedor.ui.ServerFrame;

public class Log {
    private String logFileName;
    private File logFile;
    private FileWriter writer;
    /**
     * Off by default, so launcherOutput drops lines until setLogLauncherOutput(true) is called.
     */
    private boolean logLauncherOutput;

    public Log() {
        logFileName = "remotelauncherserverlog";
        logFile = null;
        logLauncherOutput = false;
        if (ServerFrame.osIsWindows()) {
            try {
                String logFileString = System.getenv("USERPROFILE");
                if (logFileString != null) {
                    logFile = new File(logFileString + "/" + logFileName);
                } else {
                    System.out.println("Unable to read USERPROFILE. Falling back to user.home.");
                }
            } catch (Exception e) {
                System.out.println("Error reading USERPROFILE. Falling back to user.home.");
            }
        }

        if (logFile == null) {
            logFile = new File(System.getProperty("user.home") + "/" + logFileName);
        }

        System.out.println("Using log file " + logFile.getPath());

        if (!logFile.exists()) {
            createInitialLogFile();
        }

        setupWriter();
    }

    private void createInitialLogFile() {
        try {
            System.out.println("Creating initial log file: " + logFile.getPath());
            logFile.createNewFile();
        } catch (IOException e) {
            System.out.println("Unable to create log file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setupWriter() {
        try {
            // FileWriter(File) truncates any existing file.
            writer = new FileWriter(logFile);
        } catch (IOException e) {
            System.out.println("Unable to setup log file writer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void info(String info) {
        try {
            System.out.println(info);
            // A null writer means setupWriter failed; the console has already received the
            // message.
            if (writer == null)
                return;
            writer.write(info + "\n");
            writer.flush();
        } catch (IOException e) {
            System.out.println("Unable to log info: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void launcherOutput(String info) {
        if (logLauncherOutput) {
            info(info);
        }
    }

    /**
     * Both overloads forward to the same private writer; an Exception argument picks this one.
     */
    public void stackTrace(Exception e) {
        stackTrace(e.getClass().toString(), e.getMessage(), e.getStackTrace());
    }

    public void stackTrace(Throwable e) {
        stackTrace(e.getClass().toString(), e.getMessage(), e.getStackTrace());
    }

    /**
     * The summary line goes through info, to both console and file; the class, message and stack
     * frames go only to the file.
     */
    private void stackTrace(String classString, String message, StackTraceElement[] stackTrace) {
        try {
            info("Logging error " + message);
            if (writer == null)
                return;
            writer.write(classString + ": " + message + "\n");
            for (int i = 0; i < stackTrace.length; i++) {
                writer.write("\tat " + stackTrace[i].toString() + "\n");
            }
            writer.flush();
        } catch (IOException ioe) {
            System.out.println("Unable to write to log file: " + ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    /**
     * DalveDor.closeLog calls this and then discards the instance.
     */
    public void close() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e) {
            System.out.println("Unable to close log file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setLogLauncherOutput(boolean logLauncherOutput) {
        this.logLauncherOutput = logLauncherOutput;
    }
}
