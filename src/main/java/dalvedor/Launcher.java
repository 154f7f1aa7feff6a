/*
 * Starts an external program from a configured path string and drains its output. start splits the
 * path on spaces and grows a prefix until it names an existing file, so an executable whose path
 * contains spaces can be separated from its arguments. It then chooses how to run it, and two
 * Receiver threads read stdout and stderr and pass each line to the log.
 */
package dalvedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dalvedor.ui.ServerFrame;

public class Launcher {
    private Log log = DalveDor.getLog();

    public void start(String path) throws IOException, InterruptedException {
        Runtime runtime = Runtime.getRuntime();
        log.info("Starting " + path);
        Process process = null;
        // Example: "/opt/my app/run -v" tries "/opt/my", then "/opt/my app/run", which exists at
        // i=1, giving cmd = ["/opt/my app/run", "-v"]. If no prefix exists, idx ends at the last
        // word.
        String[] split = path.split(" ");
        String cmdStr = "";
        String[] cmd;
        int idx = 0;
        boolean found = false;
        for (int i = 0; i < split.length; i++) {
            cmdStr += split[i];
            File file = new File(cmdStr);
            idx = i;
            if (file.exists() && file.isFile()) {
                found = true;
                break;
            }
            cmdStr += " ";
        }
        // When only the full string matched, or nothing matched, cmd is the whole path as one
        // element.
        if (idx == split.length - 1 || split.length == 0) {
            cmd = new String[] {path};
        } else {
            cmd = new String[split.length - idx];
            cmd[0] = cmdStr;
            for (int i = idx + 1; i < split.length; i++)
                cmd[i - idx] = split[i];
        }

        // On non-Windows, once a real file was found, a path containing shell operators runs
        // through /bin/sh -c, and any other path runs as the split array. On Windows, or when no
        // file was found, exec(String) splits on whitespace itself; if it throws an IOException,
        // the split array is tried, and a second failure is thrown to the caller.
        if (!ServerFrame.osIsWindows() && found) {
            if (path.contains(">") || path.contains("<") || path.contains("|") || path.contains("&")) {
                String[] shellCmd = new String[3];
                shellCmd[0] ="/bin/sh";
                shellCmd[1]= "-c";
                shellCmd[2]= path;

                process = runtime.exec(shellCmd);
            } else
                process = runtime.exec(cmd);
        } else {
            boolean failed = false;
            try {
                process = runtime.exec(path);
            } catch (IOException e) {
                failed = true;
            }
            if (failed) {
                process = runtime.exec(cmd);
            }
        }

        // Both streams are drained on separate threads; each Receiver ends when the process closes
        // its stream.
        InputStream is = process.getInputStream();
        InputStream eis = process.getErrorStream();
        new Thread(new Receiver(is, path)).start();
        new Thread(new Receiver(eis, path)).start();
    }

    /**
     * Copies one process stream to the log line by line; output appears only if launcher output
     * logging is on.
     */
    private class Receiver implements Runnable {
        private final InputStream is;
        private final String path;

        Receiver(InputStream is, String path) {
            this.is = is;
            this.path = path;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) {
                    log.launcherOutput(line);
                }
                br.close();
            } catch (IOException e) {
                log.launcherOutput("Error occured while reading output from " + path + ": " + e.getMessage());
            }
        }
    }
}
