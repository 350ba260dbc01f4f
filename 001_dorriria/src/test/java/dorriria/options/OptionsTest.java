/*
 * Tests how options are read. Arguments of the form name or name=value are merged into an options
 * object. check collects errors in argument order, and setOptions records the fields that were
 * set. The formatting tests check that options are listed in their display order and that chosen
 * field values are printed one per line.
 */
package dorriria.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dorriria.core.impl.Task;
import dorriria.core.run.ReleaseRunner;
import dorriria.core.run.WorkspaceRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void mergeConvertsEachTypeAndRecordsWhatWasSet() {
        WorkspaceRunner.Options o = new WorkspaceRunner.Options();
        OptionsBuilder b = new OptionsBuilder(o);
        // A bare "verbose" sets the boolean to true. "a, b," is split at its commas, trimmed, and
        // loses its empty last item, giving the files a and b. The override-repositories value is
        // kept whole, including its '|' characters.
        b.merge(OptionsUtil.read(new String[] { "task=build_clean", "verbose", "home=/h", "workspaces=a, b,",
                "override-repositories=public|http|x" }));
        assertEquals(Arrays.asList(), b.check());
        assertEquals(Task.build_clean, o.task);
        assertTrue(o.verbose);
        assertEquals(new File("/h"), o.home);
        assertEquals(Arrays.asList(new File("a"), new File("b")), o.workspaces);
        assertEquals(Arrays.asList("public|http|x"), o.overrideRepositories);
        // Set options are named by field name, in the order they were given.
        assertEquals("[task, verbose, home, workspaces, overrideRepositories]", b.getSetOptions().toString());
    }

    @Test
    public void unknownNamesAndBadValuesAreErrors() {
        WorkspaceRunner.Options o = new WorkspaceRunner.Options();
        OptionsBuilder b = new OptionsBuilder(o);
        // Each of the three bad arguments gives one error, in argument order.
        b.merge(OptionsUtil.read(new String[] { "nosuch=1", "task=bogus", "debug=yes" }));
        List<String> errors = b.check();
        assertEquals(3, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("nosuch"));
        // The error for an invalid task lists the valid tasks, eclipse_setup among them.
        assertTrue(errors.get(1), errors.get(1).contains("bogus") && errors.get(1).contains("eclipse_setup"));
        assertTrue(errors.get(2), errors.get(2).contains("debug"));
        // The rejected value leaves task unchanged, at eclipse_setup.
        assertEquals(Task.eclipse_setup, o.task);
    }

    @Test
    public void formattingFollowsTheDisplayOrder() {
        String s = OptionsUtil.formatOptions(ReleaseRunner.Options.class);
        // The listing follows the declared display order, not alphabetical order: output-library
        // comes before options-file, and tag before confs.
        assertTrue(s, s.indexOf("output-library") < s.indexOf("options-file"));
        assertTrue(s, s.indexOf("tag") < s.indexOf("confs"));
        ReleaseRunner.Options o = new ReleaseRunner.Options();
        o.org = "acme";
        // Only the fields the predicate accepts are printed, as "name: value" lines joined by
        // newlines.
        assertEquals("org: acme\nverbose: false", OptionsUtil.formatOptionValues(o, f -> f.equals("org") || f.equals("verbose")));
        // A "?" anywhere among the arguments asks for the options to be printed.
        assertTrue(OptionsUtil.isPrintOptions(new String[] { "a=b", "?" }));
    }
}
