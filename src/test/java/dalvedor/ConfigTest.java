/*
 * Checks the local configuration pieces without any network. Creating a Config with no ~/.dalvedor
 * writes a template made only of comments. User preferences have fixed defaults and survive a save
 * and a reload. The platform template lists a placeholder followed by the built-in entries. Each
 * test resets the state it reads, the file or the preferences node, before it starts.
 */
package dalvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import dalvedor.ui.LauncherConfigTemplate;
import dalvedor.ui.PreferencesHandler;

class ConfigTest {

    @Test
    void firstConfigWritesTheCommentedTemplate() throws Exception {
        // The home directory is created and the config file deleted, so the Config constructor
        // always takes its first-run path.
        File file = new File(System.getProperty("user.home"), ".dalvedor");
        file.getParentFile().mkdirs();
        file.delete();
        Config config = new Config();
        String text = Files.readString(file.toPath());
        assertTrue(text.startsWith("######## Remote Launcher Server config file ########\n#\n"), text);
        assertTrue(text.endsWith("# Blank lines or lines beginning with # are ignored.\n\n"), text);
        // The template holds only comment and blank lines, so it parses as a valid file with zero
        // entries.
        assertTrue(config.readConfigFile());
        assertEquals(0, config.getAppEntries().length);
    }

    @Test
    void preferencesHaveDefaultsAndAreSavedAndLoaded() throws Exception {
        // Removing the node makes loadPreferences fall back to defaults, which the next assertion
        // spells out.
        Preferences.userRoot().node("/DalveDor/preferences").removeNode();
        PreferencesHandler saved = new PreferencesHandler();
        saved.loadPreferences();
        assertEquals("500x500 at 200,200 port 4444 log false password null", describe(saved));
        saved.setWindowWidth(640);
        saved.setWindowHeight(480);
        saved.setWindowLocationX(10);
        saved.setWindowLocationY(20);
        saved.setPort(5555);
        saved.setLogOutput(true);
        saved.setStartMinimized(true);
        saved.setPassword("secret");
        saved.savePreferences();

        PreferencesHandler loaded = new PreferencesHandler();
        loaded.loadPreferences();
        assertEquals("640x480 at 10,20 port 5555 log true password secret", describe(loaded));
        assertTrue(loaded.getStartMinimized());

        // Saving with a null password leaves the stored one in place, as the reload below shows by
        // still reading secret.
        loaded.setPassword(null);
        loaded.savePreferences();
        PreferencesHandler again = new PreferencesHandler();
        again.loadPreferences();
        assertEquals("secret", again.getPassword());
    }

    /**
     * Joins every field into one string, so a single assertion reports all of the values at once.
     */
    static String describe(PreferencesHandler p) {
        return p.getWindowWidth() + "x" + p.getWindowHeight() + " at " + p.getWindowLocationX() + "," + p.getWindowLocationY()
                + " port " + p.getPort() + " log " + p.getLogOutput() + " password " + p.getPassword();
    }

    @Test
    void platformTemplateHasThePlaceholderThenTheUnixEntries() {
        LauncherConfigTemplate template = LauncherConfigTemplate.getPlatformTemplate();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < template.getSize(); i++)
            names.append(template.getTemplate(i).getName()).append(';');
        // Index 0 is the placeholder, so the entry at index 3 is the fourth name in this list.
        assertEquals("<none>;Reboot;Shutdown;Start XBMC;Kill XBMC;", names.toString());
        assertEquals("/usr/bin/xbmc", template.getTemplate(3).getPath());
    }
}
