/*
 * Unit tests of three helpers: name templates whose optional pieces drop out, objects that look up
 * keys through prototypes, and markers that tell whether work in a folder finished.
 */
package dorriria.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CoreUtilTest {

    @Test
    public void nameTemplatesLeaveOutEmptyPieces() {
        // Each {-|var} piece adds "-" plus the variable's value. With confs=debug and version=1.0
        // the result is core-debug-1.0.zip.
        NameTemplate t = NameTemplate.parse("core{-|confs}{-|version}.zip");
        assertEquals("core-debug-1.0.zip", t.apply(v -> v.equals("confs") ? "debug" : "1.0"));
        // An empty value drops its whole piece, prefix included.
        assertEquals("core-1.0.zip", t.apply(v -> v.equals("confs") ? "" : "1.0"));
        // After removeVar the confs piece is gone, whatever value confs has.
        t.removeVar("confs");
        assertEquals("core-1.0.zip", t.apply(v -> v.equals("confs") ? "debug" : "1.0"));
        // With null for every variable, both pieces drop out, leaving core.zip.
        assertEquals("core.zip", t.apply(v -> null));
    }

    @Test
    public void pObjectsLookUpTheirOwnThenPrototypesInOrder() {
        PObject<String> first = new PObject<>(), second = new PObject<>(), grand = new PObject<>(), o = new PObject<>();
        second.addPrototypes(grand);
        // Lookup goes through o's own keys, then first, then second, with grand reached only
        // through second.
        o.addPrototypes(first, second);
        grand.put("k", "grand");
        assertEquals("grand", o.get("k"));
        first.put("k", "first");
        assertEquals("first", o.get("k"));
        o.put("k", "own");
        assertEquals("own", o.get("k"));
        assertNull(o.get("none"));
    }

    @Test
    public void workMarkersTellInterruptedWork() throws Exception {
        File dir = new File(Files.createTempDirectory("marker").toFile(), "work");
        WorkMarker m = new WorkMarker(dir);
        // No marker has been created yet, and the work folder does not exist.
        assertFalse(m.isComplete());
        m.create();
        dir.mkdirs();
        assertTrue(m.isInProgress());
        assertFalse(m.isComplete());
        m.remove();
        assertTrue(m.isComplete());
        // Removing the marker leaves the work folder empty.
        assertEquals(0, dir.list().length);
    }
}
