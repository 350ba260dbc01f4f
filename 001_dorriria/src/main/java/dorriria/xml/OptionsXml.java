/*
 * Maps a release-options XML file onto DorriRiaReleaseOptions: a map of named options,
 * repositories and a tree of selects. deserialize uses the shared serializer from Xml but, unlike
 * Xml.deserialize, reads the file directly without checking a dorriria-version attribute.
 * Select.clone merges two selects field by field so that one can override another.
 */
package dorriria.xml;

import dorriria.api.common.ElementType;
import dorriria.xml.Xml.*;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

public class OptionsXml {

    public static DorriRiaReleaseOptions deserialize(File f) throws Exception {
        Serializer serializer = Xml.getSerializer();
        // FileReader uses the platform default charset, and try-with-resources closes it even when
        // parsing throws.
        try (FileReader r = new FileReader(f)) {
            return serializer.read(DorriRiaReleaseOptions.class, r);
        }
    }
    
    @Root
    public static class DorriRiaReleaseOptions extends Xml {
        
        /**
         * Each map entry is an inline 'option' element keyed by its 'name' attribute.
         */
        @ElementMap(entry="option", key="name", attribute=true, inline=true)
        public Map<String, String> options;
        
        @ElementList(empty = false, required = false, inline = true)
        public List<Repository> repositories = new ArrayList<>();
        
        @ElementList(empty = false, required = false, inline = true)
        public List<Select> selects = new ArrayList<>();
        
    }
    
    public static class Select extends BasicSelect {
        
        @Attribute(required = false)
        public String source;
        
        @Attribute(required = false)
        public ElementType elementType;
        
        @Attribute(required = false)
        public String confs;
        
        /**
         * Selects nest recursively through inline child selects.
         */
        @ElementList(empty = false, required = false, inline = true)
        public List<Select> subSelects = new ArrayList<>();
        
        // Copy of this select, with every non-null field of arg taking precedence
        public Select clone(Select arg) {
            // Example: this select with org 'a' and tag 't1', merged with arg holding tag 't2' and
            // name 'n', gives org 'a', name 'n' and tag 't2'. subSelects are not copied, so the
            // result starts with an empty list.
            Select r = new Select();
            r.source = this.source;
            r.elementType = this.elementType;
            r.org = this.org;
            r.name = this.name;
            r.branch = this.branch;
            r.revision = this.revision;
            r.tag = this.tag;
            r.confs = this.confs;
            if (arg.source != null) r.source = arg.source;
            if (arg.elementType != null) r.elementType = arg.elementType;
            if (arg.org != null) r.org = arg.org;
            if (arg.name != null) r.name = arg.name;
            if (arg.branch != null) r.branch = arg.branch;
            if (arg.revision != null) r.revision = arg.revision;
            if (arg.tag != null) r.tag = arg.tag;
            if (arg.confs != null) r.confs = arg.confs;
            return r;
        }
        
    }
    
}
