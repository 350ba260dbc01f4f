/*
 * Writes zip and jar files from directory trees. Each public method first opens an output file
 * with its parent directories made. addAll or add then walk the tree, writing each directory as an
 * entry ending in "/" and each file as an entry holding its bytes. put ignores the ZipException
 * that a repeated entry name raises, so the first file at a given path wins.
 */
package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips dir into zip with its own name as the top entry.
     */
    public static void zipDirectoryIncludeName(File zip, File dir) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(newOutput(zip))) {
            // The directory's own name leads every entry, so directory "lib" gives "lib/",
            // "lib/a.txt" and so on.
            add(out, dir, dir.getName() + "/", FileUtil.FILEFILTER_ALL);
        }
    }

    /**
     * Zips the contents of the directories into one zip, the first of a path winning.
     */
    public static void zipDirectories(File zip, List<File> dirs, FileFilter filter) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(newOutput(zip))) {
            addAll(out, dirs, filter);
        }
    }

    public static void jarDirectories(File jar, List<File> dirs, FileFilter filter) throws IOException {
        Manifest manifest = new Manifest();
        // JarOutputStream writes this manifest as the META-INF/MANIFEST.MF entry before any
        // entries added here.
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream out = new JarOutputStream(newOutput(jar), manifest)) {
            addAll(out, dirs, filter);
        }
    }

    private static FileOutputStream newOutput(File f) throws IOException {
        f.getAbsoluteFile().getParentFile().mkdirs();
        return new FileOutputStream(f);
    }

    private static void addAll(ZipOutputStream out, List<File> dirs, FileFilter filter) throws IOException {
        for (File dir : dirs) {
            // Entry names are relative to each listed directory, so the directories merge into one
            // tree, and on a clash the earlier directory in the list wins.
            File[] children = dir.listFiles(filter);
            if (children != null) {
                for (File c : children) {
                    add(out, c, c.getName(), filter);
                }
            }
        }
    }

    private static void add(ZipOutputStream out, File f, String name, FileFilter filter) throws IOException {
        if (f.isDirectory()) {
            // Avoids a double slash when the name already ends in "/", as the top name from
            // zipDirectoryIncludeName does.
            String dirName = name.endsWith("/") ? name : name + "/";
            put(out, dirName, null);
            // The filter applies at every level, not only at the top.
            File[] children = f.listFiles(filter);
            if (children != null) {
                for (File c : children) {
                    add(out, c, dirName + c.getName(), filter);
                }
            }
        } else {
            put(out, name, f);
        }
    }

    private static void put(ZipOutputStream out, String name, File f) throws IOException {
        try {
            out.putNextEntry(new ZipEntry(name));
        } catch (ZipException e) {
            // A directory entry skipped here still has its children added, because add recurses
            // after put returns.
            return; // a duplicate entry: the first one stays
        }
        if (f != null) {
            // A null file marks a directory entry, which has no content.
            Files.copy(f.toPath(), out);
        }
        out.closeEntry();
    }
}
