/*
 * Maps each app data directory choice to a folder path inside an iOS app's data container, and
 * builds the error raised when a flow targets the container's metadata plist. The switch covers
 * every enum constant. EXTERNAL throws instead of returning a path, so callers get a path only for
 * FILES, CACHE or DATA.
 */
package app.ios.wda;

import ge.devtool.app.e2e.engine.E2eExecutionException;

public final class AppContainerPaths {

    public static String getSubfolder(AppDataDirectory directory) {
        return subfolderName(directory);
    }

    public static E2eExecutionException containerMetadataError(String bundleId) {
        return buildContainerMetadataError(bundleId);
    }

    private static String subfolderName(AppDataDirectory directory) {
        return switch (directory) {
            case FILES -> "Documents";
            case CACHE -> "Library/Caches";
            case DATA -> "";
            case EXTERNAL -> throw new E2eExecutionException(
                "iOS apps have no external folder: use files, cache or data"
            );
        };
    }

    private static E2eExecutionException buildContainerMetadataError(String bundleId) {
        return new E2eExecutionException(
            ".com.apple.mobile_container_manager.metadata.plist is the system's record of"
                + " " + bundleId + "'s data container: flows can't read or change it"
        );
    }
}
