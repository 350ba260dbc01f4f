/*
 * Simple XML bindings for three module meta files. Annotated fields map to XML attributes and
 * elements. The inline lists put each repeated entry directly inside its parent element, with no
 * wrapper. Optional elements are marked required = false.
 */
package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * meta/module.xml, meta/module-build.xml and meta/build-plugin.xml.
 */
public class ModuleXml {

    @Root
    public static class DorririaModule extends Xml.DorriRiaElement {

        @Element(required = false)
        public Dependencies dependencies = new Dependencies();

    }

    public static class Dependencies extends Xml {

        @ElementList(entry = "dependency", required = false, empty = false, inline = true)
        public List<Xml.SelectAndMap> list = new ArrayList<>();

        @ElementList(entry = "checked-in", required = false, empty = false, inline = true)
        public List<CheckedIn> checkedIns = new ArrayList<>();

    }

    /**
     * A file of the module's checkedin/ directory, used as an artifact of the given type.
     */
    public static class CheckedIn extends Xml {

        @Attribute
        public String name;

        @Attribute(required = false)
        public String type;

        @Attribute(required = false)
        public String scope;

        @Attribute(required = false)
        public String confs;

    }

    @Root
    public static class DorririaModuleBuild extends Xml.DorriRiaRoot {

        @ElementList(entry = "builder", required = false, empty = false, inline = true)
        public List<Xml.Builder> builders = new ArrayList<>();

    }

    @Root
    public static class DorririaBuildPlugin extends Xml.DorriRiaRoot {

        @Element(required = false)
        public DeclareBuilder declareBuilder;

        @Element(required = false)
        public DeclarePlugin declareAssembler;

        @Element(required = false)
        public DeclarePlugin declareRepositoryProvider;

        public boolean isBuilder() {
            return declareBuilder != null;
        }

        public boolean isAssembler() {
            return declareAssembler != null;
        }

        public boolean isRepositoryProvider() {
            return declareRepositoryProvider != null;
        }

    }

    public static class DeclarePlugin extends Xml {

        @Attribute(name = "class")
        public String class_;

    }

    public static class DeclareBuilder extends DeclarePlugin {

        @ElementList(entry = "export", required = false, empty = false, inline = true)
        public List<Export> exports = new ArrayList<>();

    }

    /**
     * An artifact type a builder exports into the release, as a directory or as an archive.
     */
    public static class Export extends Xml {

        @Attribute
        public String type;

        @Attribute(required = false)
        public boolean archive;

        @Attribute(required = false)
        public String archiveSuffix;

        @Attribute(required = false)
        public boolean beforeBuild;

        @Attribute(required = false)
        public boolean named;

    }

}
