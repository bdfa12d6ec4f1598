/*
 * Like ProcessLauncher, but also receives the launch configuration it starts with.
 */
package app.ios.wda;

import java.io.File;

public interface ProcessLauncherWithConfig {
    Process launch(File runnerDir, File xctestrunFile, String udid, int wdaPort, LaunchConfig launchConfig, File launchLog);
}
