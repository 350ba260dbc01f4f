package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

/**
 * What an assembler is handed: its named inputs and where to put what it makes.
 */
public interface IAssemblerArgument {
    IEBuild getDorriRia();

    ILogger getLogger();

    IPropertyMap getPropertyMap();

    /**
     * Inputs by name; the unnamed input has the name null.
     */
    IInputMap getInputMap();

    /**
     * The directory the assembler writes into; assemble returns the files it made there.
     */
    File getOutputDirectory();

    Date getLastCommitDate();

    String getVersionString();

    IElementKey getComponentKey();

    String getReleaseFileName();
}
