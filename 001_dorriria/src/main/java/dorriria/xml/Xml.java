/*
 * Base class and shared machinery for the project's XML files, mapped with the Simple XML library.
 * deserialize reads a file twice. First readVersion stops at the root element to validate its
 * dorriria-version attribute. Then the file name picks the root class from ROOT_CLASSES, and the
 * lazily built serializer reads the whole document into it. The nested classes hold the shared
 * pieces: root attributes, selectors with org, name, branch, revision and tag, properties,
 * repositories and configurations.
 */
package dorriria.xml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

public class Xml {
    
    /**
     * Implemented by both selects and repositories, so their branch, revision and tag can be read
     * through one type.
     */
    public interface Version {
        String getTag();
        String getBranch();
        String getRevision();
    }

    /**
     * A comma-separated list of accepted versions. Each entry must name a DorriRiaVersion constant
     * once '.' is replaced by '_'.
     */
    final static String VALID_VERSIONS = "0.7";

    enum DorriRiaVersion {
        _0_7(VALID_VERSIONS);

        final String string;

        DorriRiaVersion(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }

    }

    static Map<String, DorriRiaVersion> versions = new HashMap<>(DorriRiaVersion.values().length + 1);
    static {
        // Example: "0.7" becomes "_0_7", which valueOf resolves to the single constant. valueOf
        // throws IllegalArgumentException for a name with no constant, and that fails class
        // initialisation.
        for (String s : VALID_VERSIONS.split(",")) {
            String k = "_" + s.replace('.', '_');
            DorriRiaVersion v = DorriRiaVersion.valueOf(k);
            if (v==null) {
                throw new Error("Invalid version: "+s);
            }
            versions.put(s,v);
        }
        // "pre-1.0" is accepted as another spelling of the same version.
        versions.put("pre-1.0", DorriRiaVersion._0_7);
    }

    /**
     * Reads only as far as the root element to check its "dorriria-version" attribute before full
     * parsing. External entities are disabled for this read.
     */
    private static DorriRiaVersion readVersion(String filename, Reader r) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xreader = factory.createXMLStreamReader(r);
        // Advances past leading whitespace and comments to the root start tag. The rest of the
        // stream is left unread.
        xreader.nextTag();
        // With a null namespace URI, the attribute matches by local name whatever its namespace.
        String versionAttr = xreader.getAttributeValue(null, "dorriria-version");
        if (versionAttr == null) {
            throw new Exception("No 'dorriria-version' attribute defined in root element");
        }
        DorriRiaVersion version = versions.get(versionAttr);
        if (version == null) {
            throw new Exception("Unsupported format-version attribute defined in root element: " + versionAttr);
        }
        return version;
    }

    /**
     * Keyed by exact file name, so deserialize can read a root file only under one of these five
     * names.
     */
    private static Map<String, Class<? extends Xml>> ROOT_CLASSES = new HashMap<String, Class<? extends Xml>>() {
        {
            put("module.xml", ModuleXml.DorririaModule.class);
            put("module-build.xml", ModuleXml.DorririaModuleBuild.class);
            put("build-plugin.xml", ModuleXml.DorririaBuildPlugin.class);
            put("component.xml", ComponentXml.DorririaComponent.class);
            put("component-assembly.xml", ComponentXml.DorririaComponentAssembly.class);
        }
    };

    static Class<? extends Xml> rootClass(String filename, DorriRiaVersion v) throws Exception {
        // Example: "component.xml" yields ComponentXml.DorririaComponent, while any other name,
        // including one in different case, throws.
        Class<? extends Xml> r = ROOT_CLASSES.get(filename);
        if (r == null) {
            throw new Exception("Unknown file: " + filename);
        }
        return r;
    }

    private static Serializer serializer;

    /**
     * The serializer is created lazily without synchronization. It uses hyphenated XML names, so
     * dorririaVersion is written as "dorriria-version", which is the name readVersion looks for.
     */
    public static Serializer getSerializer() {
        if (serializer == null) {
            Style style = new HyphenStyle();
            Format format = new Format(style);
            // TreeStrategy writes a "__class__" attribute when an object's runtime type differs
            // from its declared type, and a "__length__" attribute for arrays.
            Strategy strategy = new TreeStrategy("__class__", "__length__");
            serializer = new Persister(strategy, format);
        }
        return serializer;
    }

    public static Xml deserialize(File f) throws Exception {
        DorriRiaVersion v;
        // The first reader is used up by readVersion, so the full parse opens the file again. An
        // unsupported version or an unknown file name stops the read before the full parse.
        try (FileReader r = new FileReader(f)) {
            v = readVersion(f.getName(), r);
        }
        Class<? extends Xml> c = rootClass(f.getName(), v);
        Serializer serializer = getSerializer();
        try (FileReader r = new FileReader(f)) {
            return serializer.read(c, r);
        }
    }

    /**
     * Takes only root types, so the written document starts with a dorriria-version attribute.
     */
    public static void serialize(Writer w, Xml.DorriRiaRoot obj) throws Exception {
        Serializer serializer = getSerializer();
        serializer.write(obj, w);
    }

    public String toString() {
        try {
            // A write failure turns into "?" followed by its message, so serialization errors do
            // not escape toString.
            return writeString(getSerializer(), this);
        } catch (Exception e) {
            return "?" + e.getMessage();
        }
    }

    public static String writeString(Serializer serializer, Object obj) throws Exception {
        StringWriter sw = new StringWriter();
        serializer.write(obj, sw);
        return sw.toString();
    }

    /**
     * Fields shared by every root: the version attribute that readVersion checks, a repositories
     * list wrapped in its own element, and inline using elements.
     */
    public abstract static class DorriRiaRoot extends Xml {

        @Attribute
        public String dorririaVersion;

        @ElementList( empty = false, required = false)
        public List<Repository> repositories = new ArrayList<>();
        
        @ElementList( empty = false, required = false, inline = true)
        public List<Using> usings = new ArrayList<>();
    }

    public abstract static class DorriRiaElement extends DorriRiaRoot {

        @ElementList(required = false, empty = false)
        public List<Configuration> configurations = new ArrayList<>();
        
    }
    
    public static class BasicSelect extends Xml implements Version {

        @Attribute(required = false)
        public String org;

        @Attribute(required = false)
        public String name;

        @Attribute(required = false)
        public String branch;

        @Attribute(required = false)
        public String revision;

        @Attribute(required = false)
        public String tag;

        /**
         * A version counts as given when there is a tag, a branch or a revision. Example: branch
         * 'dev' alone is enough.
         */
        public boolean specifiesVersion() {
            return hasTag() || hasRevision();
        }

        public boolean hasRevision() {
            return branch != null || revision != null;
        }

        public boolean hasTag() {
            // The call goes through getTag, so in SelectWithSource the deprecated version
            // attribute also counts as a tag.
            return getTag() != null;
        }

        @Override
        public String getBranch() {
            return branch;
        }

        @Override
        public String getRevision() {
            return revision;
        }

        @Override
        public String getTag() {
            return tag;
        }

    }
    
    public static class SelectWithSource extends BasicSelect {
        @Attribute(required = false)
        public String source;

        @Attribute(required = false)
        @Deprecated
        public String version;

        @Override
        public String getTag() {
            // An explicit tag wins over version. Example: version '1.2' with no tag makes getTag
            // return '1.2'.
            return tag == null ? version : tag;
        }

        public boolean isRefId() {
            // Plain selects are never references and have no id; Builder overrides both methods.
            return false;
        }

        public String getId() {
            return null;
        }

    }
    
    public static class SelectAndMap extends SelectWithSource {
        @Attribute(required = false)
        public String scope;
        
        @Attribute(required = false)
        public String confs;
        
        @Attribute(required = false)
        public String mapping;
    }

    public static class Builder extends SelectWithSource {

        @Attribute(required = false)
        public String id;

        @Attribute(required = false)
        public String refid;

        /**
         * A Boolean object, so a missing attribute stays null and can be told apart from false.
         */
        @Attribute(required = false)
        public Boolean intermediate;

        @ElementList(empty = false, required = false, inline = true)
        public List<Property> propertiesList = new ArrayList<>();

        @Override
        public boolean isRefId() {
            // A non-null refid marks this builder as a reference by id, not a full definition.
            return refid != null;
        }

        @Override
        public String getId() {
            return id;
        }

    }

    public static class Value extends Xml {

        @Attribute(required = false)
        private String value;

        @Text(required = false)
        private String text;

        public Object getValue() {
            // The attribute form wins over element text. Example: value 'a' with text 'b' returns
            // 'a', and with neither it returns null.
            return value != null ? value : text != null ? text : null;
        }
    }

    public static class Property extends Value {

        @Attribute
        public String key;

        @Attribute(required = false)
        public String confs;

    }

    public static class Using extends SelectWithSource {

        /**
         * Without a context attribute a using belongs to main; only 'build' makes isBuild true.
         */
        @Attribute(required = false)
        public Context context = Context.main;

        enum Context {
            main, build;
        }

        public boolean isBuild() {
            return context == Context.build;
        }
    }

    /**
     * Implements Version with its own fields rather than extending BasicSelect, and adds name,
     * ref, type and url.
     */
    public static class Repository extends Xml implements Version {

        @Attribute
        public String name;

        @Attribute(required = false)
        public String ref;

        @Attribute(required = false)
        public String type;

        @Attribute(required = false)
        public String url;

        @Attribute(required = false)
        public String org;

        @Attribute(required = false)
        public String branch;

        @Attribute(required = false)
        public String revision;

        @Attribute(required = false)
        public String tag;

        @Override
        public String getBranch() {
            return branch;
        }

        @Override
        public String getRevision() {
            return revision;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    public static class Configuration extends Xml {

        @Attribute
        public String name;

        /**
         * A Boolean object, so a missing attribute is null rather than false.
         */
        @Attribute(required = false)
        public Boolean useInName;

        @Attribute(required = false)
        public String suffix;

        @Attribute(required = false)
        public String aliases;

        /**
         * A primitive with an initial value, so an absent attribute leaves alias false.
         */
        @Attribute(required = false)
        public boolean alias = false;
        
        @Attribute(required = false)
        public String includes;
        
        @Attribute(required = false)
        public String excludes;
        
    }

}
