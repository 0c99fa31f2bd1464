package com.transsion.api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Moves from into to's place, replacing a file already there; throws when it can't.
     */
    public static void move(File from, File to) throws IOException {
        // REPLACE_EXISTING lets a repeated download overwrite a finished file instead of failing.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
