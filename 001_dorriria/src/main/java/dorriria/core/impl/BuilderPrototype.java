package dorriria.core.impl;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.xml.ModuleXml;

import java.util.Collection;
import java.util.List;

/**
 * Information statically defined in build XML.
 */
public class BuilderPrototype {
    public final EKey key;
    public final AbstractBuilder builder;
    public final Collection<ModuleXml.Export> exports;

    /**
     * @param key
     *      Key identifying the element being built.
     * @param builder
     *      The builder instance of this prototype.
     */
    public BuilderPrototype(EKey key, AbstractBuilder builder, List<ModuleXml.Export> exports) {
        this.key = key;
        this.builder = builder;

        // The builder is matched by class name; the passed list is modified in place when the
        // default export is added, so it must be mutable.
        if (exports.size()==0 &&
            builder.getClass().getName().equals("dorriria.build.java.compile.JavaBuilder")) {
            // the Java builder exports its classes as a jar by default
            ModuleXml.Export e = new ModuleXml.Export();
            e.type = "java.classes";
            e.archive = true;
            e.archiveSuffix = "jar";
            exports.add(e);
        }

        this.exports = exports;
    }
}
