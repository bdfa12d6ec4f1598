/*
 * Installs an app from either an app bundle or an ipa, using a launch configuration.
 */
package app.ios.wda;

import java.io.File;

public interface AppInstaller {
    void install(File app, File ipa, LaunchConfig launchConfig);
}
