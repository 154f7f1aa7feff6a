/*
 * Supplies Unix example entries, added after the base placeholder so they take indexes 1 to 4.
 */
package dalvedor.ui;

import dalvedor.AppEntry;

public class LauncherConfigTemplateUnix extends LauncherConfigTemplate {

    public LauncherConfigTemplateUnix()
    {
        super();

        // Reboot and shutdown go through sudo, so they run without a prompt only where sudo needs
        // no password.
        addTemplate(new AppEntry("Reboot", "Reboot computer (needs passwordless sudo)", "sudo /sbin/shutdown -r now"));
        addTemplate(new AppEntry("Shutdown", "Shutdown computer (needs passwordless sudo)", "sudo /sbin/shutdown -h now"));
        addTemplate(new AppEntry("Start XBMC", "Start XBMC media center", "/usr/bin/xbmc"));
        addTemplate(new AppEntry("Kill XBMC", "Kill XBMC media center", "killall xbmc"));
    }

}
