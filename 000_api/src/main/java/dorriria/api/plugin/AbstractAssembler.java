package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

/**
 * An assembler plug-in: declared by declare-assembler in a module's build-plugin.xml.
 */
public abstract class AbstractAssembler {
    /**
     * Override this to give the build file's properties a map of another type.
     */
    public IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }

    /**
     * @return the files it made
     */
    public abstract Collection<File> assemble(IAssemblerArgument argument) throws Exception;
}
