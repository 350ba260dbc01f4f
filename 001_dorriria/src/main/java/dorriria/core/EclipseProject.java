/*
 * Eclipse-mode project: setup tells the element's part to ignore the Eclipse metadata files, and
 * unsetup deletes .project. storeConfiguration rewrites the .configuration JSON and records
 * whether the selected configuration changed, which isProjectDirty reports.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuildMode;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class EclipseProject<P extends Element> extends Project<P>
{
    /**
     * Stays false until storeConfiguration has compared the old and the selected configuration.
     */
    private boolean configurationChange = false;

    private final static String CONF_FILENAME = ".configuration";

    public EclipseProject(CElement cElement)
    {
        super(cElement);
    }

    public void setup() throws Exception
    {
        cElement.getPart().addIgnores(
                CollectionUtil.newList(new String[] { CONF_FILENAME, ".project",
                        ".settings", "gen", ".classpath" }));
    }

    public void unsetup() throws Exception
    {
        getPart().getFile(".project").delete();
    }

    /**
     * 
     * @return true if the selected configuration differs from the one
     * previously stored in the file system
     */
    public boolean isProjectDirty()
    {
        return configurationChange;
    }

    @Override
    public BuildMode mode()
    {
        return BuildMode.eclipse;
    }

    public void storeConfiguration() throws IOException
    {
        File f = getPart().getFile(CONF_FILENAME);
        ConfSet old;
        if (f.exists())
        {
            old = ConfSet.fromJson(IOUtil.fileToString(f));
            // The old file is deleted first, so an empty selection leaves no file and the next
            // comparison starts from EMPTY.
            FileUtil.deleteOrFail(f);
        } else
            old = ConfSet.EMPTY;
        if (!getConfigurationSelected().isEmpty())
            IOUtil.stringToFile(getConfigurationSelected().asJson(), f);

        configurationChange = !old.equals(getConfigurationSelected());
    }

}
