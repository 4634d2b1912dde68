/*
 * Stand-in for org.emdev.utils.FileUtils (EBookDroid's emdev utilities, no artifact anywhere):
 * copies a file.
 */
package org.emdev.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** Copies source to target, replacing what target held. */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
