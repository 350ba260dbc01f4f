/*
 * Declares the Simple XML mapping for component files and component-assembly files. A component
 * root holds one release description. An assembly root holds named results, each a group of refs,
 * assemblers, components, module selections and conditional branches. AssemblyGroup is the shared
 * building block: AssemblyResult, Input and both branches of If reuse it, so groups can nest to
 * any depth.
 */
package dorriria.xml;

import dorriria.util.StringUtil;
import dorriria.xml.Xml.*;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ComponentXml {

    @Root
    public static class DorririaComponent extends Xml.DorriRiaElement{

        @Element
        public Release release;

    }

    public static class Release extends Xml {

        @Attribute(required = false)
        public String name;

        @Attribute(required = false)
        public String suffix;

        @Attribute(required = false)
        public String pattern;
    }

    @Root
    public static class DorririaComponentAssembly extends Xml.DorriRiaRoot{

        @Element
        public Assembly assembly;

    }

    public static class Assembly extends Xml {

        @Attribute
        public String release;

        @ElementList(inline = true, required = false, empty = false)
        public List<AssemblyResult> assemblyResults = new ArrayList<>();

    }

    public static class AssemblyGroup extends Xml {

        @Attribute(required = false)
        public String ref;
        
        @ElementList(empty = false, required = false, inline = true)
        public List<Ref> refs = new ArrayList<>(0);

        @ElementList(empty = false, required = false, inline = true)
        public List<Assembler> assemblers = new ArrayList<>();

        @ElementList(empty = false, required = false, inline = true, entry="Component")
        public List<Component> components = new ArrayList<>();

        @ElementList(empty = false, required = false, inline = true)
        public List<ModuleSelection> moduleSelections = new ArrayList<>();

        @ElementList(empty = false, required = false, inline = true, entry="If")
        public List<If> ifs = new ArrayList<>();

        /**
         * Uses the runtime class, so subclasses such as Input or AssemblyResult get a dashed name
         * from their own simple name.
         */
        public String getDefaultElementName() {
            return StringUtil.camelCaseToDashed(this.getClass().getSimpleName());
        }

        // Optional lists read as empty when absent from the XML
        public int count() {
            // Counts direct children only: ref counts as one, each list entry counts as one, and
            // nothing inside If branches is added. Example: a ref, two components and one If give
            // 4.
            return (ref == null ? 0 : 1)
                    + refs.size()
                    + (assemblers == null ? 0 : assemblers.size())
                    + (components == null ? 0 : components.size())
                    + (moduleSelections == null ? 0 : moduleSelections.size())
                    + (ifs == null ? 0 : ifs.size());
        }

    }

    public static class AssemblyResult extends AssemblyGroup {

        @Attribute
        public String name;

    }
    
    public static class ModuleSelection extends Xml {
        /**
         * artifactType is required, and ourModule is an optional single element that may be null.
         */
        @Attribute
        public String artifactType;
        
        @Attribute(required = false)
        public String groupMapping;
        
        @Element(required = false)
        public OurModule ourModule;
        
        @ElementList(entry="Include", required = false, empty = false, inline = true)
        public List<Include> includes = new ArrayList<>();
        
        @ElementList(entry="Exclude", required = false, empty = false, inline = true)
        public List<SelectWithSource> excludes = new ArrayList<>();
    }
    public static class Component extends SelectAndMap {
    }

    /**
     * Not derived from Xml, so it has no XML toString of its own.
     */
    public static class OurModule {
        @Attribute(required = false)
        public String confs;

        @Attribute(required = false)
        public String mapping;
        
        /**
         * A primitive with an initial value, so an absent attribute leaves dependencies true.
         */
        @Attribute(required = false)
        public boolean dependencies = true;
    }

    public static class Include extends SelectAndMap {
        @Attribute(required = false)
        public boolean dependencies = true;
    }

    public static class Ref extends Xml {

        @Attribute
        public String name;

    }

    public static class If extends Xml {

        @Attribute
        public String confs;

        @Element( name = "Then")
        public AssemblyGroup then;

        @Element(required = false, name = "Else")
        public AssemblyGroup else_;

    }

    public static class Assembler extends SelectWithSource {

        @ElementList(empty = false, required = false, inline = true)
        public List<Input> inputList = new ArrayList<>();

        @ElementList(empty = false, required = false, inline = true)
        public List<Property> propsList = new ArrayList<>();

    }

    public static class Input extends AssemblyGroup {

        @Attribute(required = false)
        public String name;

        /**
         * Example: path 'out' with name 'docs' gives 'out-docs', and with no name it gives
         * 'out-input'.
         */
        public String appendToPath(String path) {
            return path + "-" + (name != null ? name : "input");
        }
    }

}
