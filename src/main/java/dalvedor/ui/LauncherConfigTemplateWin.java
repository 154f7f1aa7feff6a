/*
 * Supplies Windows example entries, appended after the base placeholder so they take indexes 1 to
 * 5.
 */
package dalvedor.ui;

import dalvedor.AppEntry;

public class LauncherConfigTemplateWin extends LauncherConfigTemplate {

    public LauncherConfigTemplateWin()
    {
        super();

        addTemplate(new AppEntry("Logout", "Logout current user", "shutdown /l"));
        addTemplate(new AppEntry("Reboot", "Reboot computer", "shutdown /r"));
        addTemplate(new AppEntry("Shutdown", "Shutdown computer", "shutdown /s"));
        // Backslashes are doubled for Java escaping, and the path itself contains spaces.
        addTemplate(new AppEntry("Start Media Player", "Start Windows Media Player", "C:\\Program Files\\Windows Media Player\\wmplayer.exe"));
        // The escaped quotes put wmplayer in double quotes within the command string.
        addTemplate(new AppEntry("Kill Media Player", "Kill Windows Media Player", "tskill \"wmplayer\""));
    }

}
