package dalvedor.ui;

import java.util.ArrayList;

import dalvedor.AppEntry;

/**
 * Template for launcher configurations.
 *
 * User interface may add this to launcher local tables
 * as example applications.
 *
 */
public class LauncherConfigTemplate {
    /**
     * Indexes used by getTemplate follow insertion order, so index 0 is always the placeholder.
     */
    ArrayList<AppEntry> templates = new ArrayList<AppEntry>(5);

    public LauncherConfigTemplate()
    {
        addTemplate(new AppEntry("<none>", "<none>", "<none>"));
    }

    public int getSize()
    {
        return templates.size();
    }

    public AppEntry getTemplate(int index)
    {
        return templates.get(index);
    }

    public void addTemplate(AppEntry template)
    {
        templates.add(template);
    }

    public static LauncherConfigTemplate getPlatformTemplate()
    {
        if (ServerFrame.osIsWindows())
        {
            return new LauncherConfigTemplateWin();
        }
        else
        {
            return new LauncherConfigTemplateUnix();
        }
    }

}
