/*
 * Polls a file's modification time as a TimerTask and calls the subclass's onChange whenever that
 * time differs from the last one it saw.
 */
package dalvedor;

import java.io.File;
import java.util.TimerTask;

public abstract class ConfigWatcher extends TimerTask {
    private File file;
    private long lastModified;

    public ConfigWatcher(File file) {
        this.file = file;
        // The starting time is taken here, so a file that is already present does not count as
        // changed on the first run.
        lastModified = file.lastModified();
    }

    public void run() {
        // lastModified() is 0 for a missing file, so a deletion counts as a change too
        long modified = file.lastModified();
        // This compares for inequality, so a time that moves backwards also counts as a change.
        if (modified != lastModified) {
            lastModified = modified;
            onChange(file);
        }
    }

    protected abstract void onChange(File file);
}
