package dorriria.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class FileUtil {

    public static final FileFilter FILEFILTER_ALL = new FileFilter() {
        public boolean accept(File f) {
            return true;
        }
    };

    /**
     * The canonical form of f, or null for null.
     */
    public static File canonicalFile(File f) {
        if (f == null) {
            return null;
        }
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            // If canonicalization fails, the absolute path is returned instead.
            return f.getAbsoluteFile();
        }
    }

    /**
     * The newest modification time of f and, for a directory, of everything in it; 0 when f does
     * not exist.
     */
    public static long deepLastModified(File f) {
        // lastModified is 0 for a missing file. listFiles is null for anything that is not a
        // readable directory, which ends the recursion.
        long r = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                r = Math.max(r, deepLastModified(c));
            }
        }
        return r;
    }

    /**
     * Deletes a file or a whole tree; a missing one is fine.
     */
    public static void deleteDir(File f) {
        // Children go first because a directory that is not empty cannot be deleted. Failed
        // deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        f.delete();
    }

    public static void deleteOrFail(File f) throws IOException {
        if (!f.delete()) {
            throw new IOException("Unable to delete: " + f);
        }
    }

    /**
     * Copies a file to a file, making the target's parent directories.
     */
    public static void copy(File from, File to) throws IOException {
        // getAbsoluteFile gives a parent even for a bare relative name.
        to.getAbsoluteFile().getParentFile().mkdirs();
        // COPY_ATTRIBUTES keeps the source's modification time, which copyToDirIfNewer relies on.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies what the filter accepts of the contents of dir into the directory target.
     */
    public static void copy(File dir, File target, FileFilter filter) throws IOException {
        // The target is created even when dir is empty or not a directory.
        target.mkdirs();
        // The filter applies at every level; a rejected subdirectory is skipped along with all it
        // holds.
        File[] children = dir.listFiles(filter);
        if (children == null) {
            return;
        }
        for (File c : children) {
            File t = new File(target, c.getName());
            if (c.isDirectory()) {
                copy(c, t, filter);
            } else {
                copy(c, t);
            }
        }
    }

    /**
     * Copies a file or a whole directory into dir under its own name.
     */
    public static void copyToDir(File f, File dir) throws IOException {
        File t = new File(dir, f.getName());
        if (f.isDirectory()) {
            copy(f, t, FILEFILTER_ALL);
        } else {
            copy(f, t);
        }
    }

    /**
     * Copies a file into dir unless the copy there is as new.
     */
    public static void copyToDirIfNewer(File f, File dir) throws IOException {
        File t = new File(dir, f.getName());
        // Only a strictly older target is replaced. Since copy keeps the time, a second call
        // copies nothing.
        if (!t.exists() || t.lastModified() < f.lastModified()) {
            copy(f, t);
        }
    }

    /**
     * The time written in the meta directory's "timestamp" file, in milliseconds since the epoch,
     * or null when there is none.
     */
    public static Date readTimestampFile(File metaDir) {
        File f = new File(metaDir, "timestamp");
        if (!f.isFile()) {
            return null;
        }
        try {
            // trim drops a trailing newline. A value that is not a number gives null, just as a
            // missing file does.
            return new Date(Long.parseLong(IOUtil.fileToString(f).trim()));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * "x.xml" gives "x".
     */
    public static String removeSuffix(String name) {
        // "a.tar.gz" gives "a.tar", and ".x" gives "".
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }
}
