/*
 * Finds a per-user config file, writes a commented template if the file is missing, parses it into
 * AppEntry name/description/path triples, and can rewrite it from entries. The constructor chooses
 * the file: USERPROFILE on Windows when it can be read, otherwise user.home. readConfigFile fills
 * appEntries, so getAppEntries returns null until a successful read. Comment and blank lines are
 * skipped by getNextConfigLine, so entries may be laid out with any spacing.
 */
package dalvedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import dalvedor.ui.ServerFrame;

public class Config {
    private String configFileName;
    private File configFile;
    /**
     * Set only by readConfigFile and replaced as a whole on each successful read.
     */
    private AppEntry[] appEntries;
    private Log log;

    public Config() {
        configFileName = ".dalvedor";
        configFile = null;
        // If USERPROFILE is missing or reading it throws, configFile stays null and the user.home
        // fallback below applies.
        if (ServerFrame.osIsWindows()) {
            try {
                String configFileString = System.getenv("USERPROFILE");
                if (configFileString != null) {
                    configFile = new File(configFileString + "/" + configFileName);
                } else {
                    System.out.println("Unable to read USERPROFILE. Falling back to user.home.");
                }
            } catch (Exception e) {
                System.out.println("Error reading USERPROFILE. Falling back to user.home.");
            }
        }

        if (configFile == null) {
            configFile = new File(System.getProperty("user.home") + "/" + configFileName);
        }

        log = DalveDor.getLog();
        log.info("Using config file " + configFile.getPath());

        // The template is written only when no file exists; an existing file is never overwritten
        // here.
        if (!configFile.exists()) {
            createInitialSettingsFile();
        }
    }

    private void createInitialSettingsFile() {
        try {
            log.info("Creating initial config file: " + getConfigFile().getPath());
            getConfigFile().createNewFile();
            FileWriter writer = new FileWriter(getConfigFile());
            writer.write("######## Remote Launcher Server config file ########\n");
            writer.write("#\n");
            writer.write("# Add entries in the following format:\n");
            writer.write("#   Name\n");
            writer.write("#   Description\n");
            writer.write("#   Path\n");
            writer.write("#\n");
            writer.write("# Example:\n");
            writer.write("#   Notepad\n");
            writer.write("#   Launch the Notepad editor\n");
            writer.write("#   c:\\windows\\system32\\notepad.exe\n");
            writer.write("#\n");
            writer.write("# Visit http://launcher-docs.example\n");
            writer.write("# for more details and examples.\n");
            writer.write("#\n");
            writer.write("# Blank lines or lines beginning with # are ignored.\n\n");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            log.info("Unable to create config file: " + e.getMessage());
            log.stackTrace(e);
            e.printStackTrace();
        }
    }

    /**
     * Only lines that are empty or start with # are skipped; a line of spaces, or " # x", counts
     * as a config line.
     */
    private boolean isConfigLine(String line) {
        return !(line.startsWith("#") || line.isEmpty());
    }

    /**
     * Returns the next line that isConfigLine accepts, or null at end of file.
     */
    private String getNextConfigLine(BufferedReader reader) throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null)
                return null;
        } while (!isConfigLine(line));
        return line;
    }

    public AppEntry[] getAppEntries() {
        return appEntries;
    }

    /**
     * Rewrites the whole file: the same header as the template, then one name/description/path
     * block per entry, each followed by a blank line that readConfigFile skips when reading it
     * back. IO errors are logged and not thrown.
     */
    public void saveAppEntries(AppEntry[] appEntries) {
        try {
            FileWriter writer = new FileWriter(getConfigFile());
            writer.write("######## Remote Launcher Server config file ########\n");
            writer.write("#\n");
            writer.write("# Add entries in the following format:\n");
            writer.write("#   Name\n");
            writer.write("#   Description\n");
            writer.write("#   Path\n");
            writer.write("#\n");
            writer.write("# Example:\n");
            writer.write("#   Notepad\n");
            writer.write("#   Launch the Notepad editor\n");
            writer.write("#   c:\\windows\\system32\\notepad.exe\n");
            writer.write("#\n");
            writer.write("# Visit http://launcher-docs.example\n");
            writer.write("# for more details and examples.\n");
            writer.write("#\n");
            writer.write("# Blank lines or lines beginning with # are ignored.\n\n");
            for (int i = 0; i < appEntries.length; i++) {
                writer.write(appEntries[i].getName() + "\n");
                writer.write(appEntries[i].getDescription() + "\n");
                writer.write(appEntries[i].getPath() + "\n");
                writer.write("\n");
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            log.info("Unable to save launchers to config file: " + e.getMessage());
            log.stackTrace(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads lines in groups of three. A final group with fewer than three lines is dropped; for
     * example, 7 config lines give 2 entries and the 7th is ignored. If the file is missing, false
     * is returned and appEntries is left as it was. Otherwise appEntries is replaced, even by an
     * empty array.
     */
    public boolean readConfigFile() throws IOException {
        if (getConfigFile().exists()) {
            ArrayList<AppEntry> appList = new ArrayList<AppEntry>(5);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getConfigFile())));

            while (true) {
                String name = getNextConfigLine(reader);
                if (name == null)
                    break;

                String description = getNextConfigLine(reader);
                if (description == null)
                    break;

                String path = getNextConfigLine(reader);
                if (path == null)
                    break;

                log.info("Adding entry: " + name + " -- " + description + " -- " + path);
                AppEntry entry = new AppEntry(name, description, path);
                appList.add(entry);
            }
            reader.close();

            // Copies into a new array so the entries handed out match this read exactly.
            appEntries = new AppEntry[appList.size()];
            for (int i = 0; i < appEntries.length; i++)
                appEntries[i] = appList.get(i);
            return true;
        }
        return false;
    }

    public File getConfigFile() {
        return configFile;
    }
}
