package net.melvirix.android.jade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip resources (map tiles, image databases, 3D models) into a folder.
 */
public class ZipUtils {

    /**
     * Opens the file and hands it to the stream overload; the try closes the file's stream even if
     * extraction fails.
     */
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        try (InputStream in = new FileInputStream(zipFile)) {
            unzip(in, targetDirectory);
        }
    }

    /**
     * Closes the given stream when done, since closing the ZipInputStream closes the stream it
     * wraps. Existing files are overwritten.
     */
    public static void unzip(InputStream in, File targetDirectory) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                String targetPath = targetDirectory.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Rejects entries whose path resolves outside the target, such as names with "..".
                // The added separator keeps a sibling folder from passing: with target /data/res,
                // "/data/res2/x" starts with "/data/res" but not with "/data/res/".
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                File directory = entry.isDirectory() ? file : file.getParentFile();
                // mkdirs() returns false when the folder already exists, so that case is checked
                // first.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Failed to create directory " + directory);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // Returns -1 at the end of the current entry, not of the archive.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }
}
