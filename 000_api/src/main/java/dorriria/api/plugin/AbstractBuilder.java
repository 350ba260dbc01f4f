package dorriria.api.plugin;

import dorriria.api.IBuilderArgument;

/**
 * A builder plug-in: declared by declare-builder in a module's build-plugin.xml.
 */
public abstract class AbstractBuilder {
    public IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }

    /**
     * Called once in build mode, and once per scope in eclipse mode; see IBuilderArgument.
     */
    public abstract void build(IBuilderArgument argument) throws BuildPluginException;
}
