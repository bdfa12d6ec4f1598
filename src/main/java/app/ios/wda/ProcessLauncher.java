/*
 * Starts a runner process for a device on a given port and logs output to a file.
 */
package app.ios.wda;

import java.io.File;

public interface ProcessLauncher {
    Process launch(File runnerDir, File xctestrunFile, String udid, int wdaPort, File launchLog);
}
