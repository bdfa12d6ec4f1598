/*
 * Copies one file from a source to a target.
 */
package app.ios.wda;

import java.io.File;

public interface FileCopier {
    void copy(File source, File target);
}
