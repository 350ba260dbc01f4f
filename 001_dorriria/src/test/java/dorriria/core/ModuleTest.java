/*
 * Builds a temporary workspace holding one module with a minimal meta/module.xml and resolves it
 * through DorriRia. It then attaches a checked-in jar dependency of type java.classes.jar by hand
 * and checks that the main class path is exactly that jar under the module's checkedin/ directory.
 */
package dorriria.core;

import static org.junit.Assert.assertEquals;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ModuleTest {

    @Test
    public void checkedInJarsOfAPluginAreTakenFromTheModule() throws Exception {
        // Canonical, so the expected path built from it has no symbolic links or relative parts.
        File ws = Files.createTempDirectory("ws").toFile().getCanonicalFile();
        File project = new File(ws, "acme-plugin");
        new File(project, "meta").mkdirs();
        // Only the root element and its version, with no dependencies.
        Files.writeString(new File(project, "meta/module.xml").toPath(), "<dorriria-module dorriria-version='0.7'/>");
        DorriRia.Options options = new DorriRia.Options();
        options.home = new File(ws, "_dorriria");
        options.workspaces = Arrays.asList(ws);
        DorriRia dorriria = new DorriRia(getClass().getClassLoader(), options);

        Module module = (Module) dorriria.resolveWorkspaceElement(EKey.newWorkingKey(null, project));
        assertEquals(ElementType.module, ((IElementKey) module.key).getType());
        CElement cElement = module.getCPart(ConfSet.EMPTY);
        ModuleCDependencies deps = new ModuleCDependencies(module);
        // CheckedInDep is an inner class, so it is created through deps.new.
        deps.addCheckedIn(deps.new CheckedInDep(null, Scope.MAIN, "lib.jar", "java.classes.jar"));
        cElement.setDependencies(deps);
        // List.toString gives "[path]", so the class path must hold exactly this one entry.
        assertEquals("[" + new File(project, "checkedin/lib.jar") + "]", module.getClassPath(cElement, Scope.MAIN).toString());
    }
}
