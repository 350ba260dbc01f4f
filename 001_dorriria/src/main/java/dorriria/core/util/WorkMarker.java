package dorriria.core.util;

import java.io.File;
import java.io.IOException;

/**
 * Marks work on a directory as in progress, with a file beside it ("dir.inprogress"), so that an
 * interrupted piece of work is seen later.
 */
public class WorkMarker {
    private final File dir;
    private final File mark;

    public WorkMarker(File dir) {
        this.dir = dir;
        // For example, dir "lib/x" is marked by "lib/x.inprogress".
        this.mark = new File(dir.getParentFile(), dir.getName() + ".inprogress");
    }

    public void create() {
        // createNewFile needs the parent to exist; a marker that is already there is no error.
        mark.getParentFile().mkdirs();
        try {
            mark.createNewFile();
        } catch (IOException e) {
            throw new Error("Unable to create: " + mark, e);
        }
    }

    public void remove() {
        // A failed delete is ignored, and the directory then still reads as in progress.
        mark.delete();
    }

    public boolean isInProgress() {
        return mark.exists();
    }

    /**
     * The directory exists and no work on it is in progress.
     */
    public boolean isComplete() {
        return dir.exists() && !isInProgress();
    }
}
