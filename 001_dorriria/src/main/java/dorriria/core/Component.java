/*
 * Represents a component element whose declaration describes an assembly tree and how its release
 * file is named. initDeclaration builds two name templates from the release settings: one for
 * output names, and one for source names with the "confs" variable removed. The template getters
 * return null until initDeclaration has run. getModuleSelectionXml and getSelectedComponentsXml
 * each run an AssemblyVisitor subclass over the tree for one configuration. They collect the
 * module selections or component selections it reaches, keyed by the path the visitor passes in.
 * ComponentBuildPlan and ComponentBuildProject use these maps and templates.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.NameTemplate;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Component extends Element<ComponentXml.DorririaComponent> {
    /**
     * Kept as a typed field beside the copy passed to the superclass; ComponentBuildProject reads
     * it to look up assemblers and the logger.
     */
    public final DorriRia dorriria;

    /**
     * Set by initDeclaration; it is the output template with the "confs" variable removed.
     */
    private NameTemplate templateSource;

    /**
     * Set by initDeclaration from nameTemplatePattern.
     */
    private NameTemplate templateOutput;

    public Component(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature) throws DorriRiaException {
        super(mode, directory, dorriria, key, nature);
        this.dorriria = dorriria;
    }

    @Override
    public void initDeclaration(ComponentXml.DorririaComponent declaration) throws DorriRiaException {
        super.initDeclaration(declaration);

        // Each template parses the pattern anew, so removing "confs" from the source template
        // leaves this output template unchanged.
        templateOutput = nameTemplateOfOutput();
        templateSource = nameTemplateOfSource();
    }

    @Override
    public CElement newCPart(ConfSet conf, ConfSet confSelected) {
        return new ComponentCPart(this, conf, confSelected);
    }

    @Override
    public ComponentProjectHelper newProjectHelper() throws DorriRiaException {
        return new ComponentProjectHelper(this);
    }

    @Override
    public ComponentProjectHelper getProjectHelper() {
        return (ComponentProjectHelper) super.getProjectHelper();
    }

    @Override
    public ElementType getType() {
        return ElementType.component;
    }

    /**
     * Holds the raw group mapping text of one module selection together with the includes to
     * resolve for it.
     */
    static class ModuleSelectionIncludes {
        final String groupMapping;
        final List<ComponentXml.Include> includes;

        ModuleSelectionIncludes(String groupMapping, List<ComponentXml.Include> includes) {
            this.groupMapping = groupMapping;
            this.includes = includes;
        }
    }

    /**
     * Maps each module selection path the visitor reaches for conf to its includes. When the
     * selection declares ourModule, a "local" include built from this component's own key and
     * version is appended. The component's own module is then resolved like any other include.
     */
    public Map<String, ModuleSelectionIncludes> getModuleSelectionXml(ConfSet conf) throws DorriRiaException {
        final Map<String, ModuleSelectionIncludes> r = new HashMap<String, ModuleSelectionIncludes>();
        ComponentProjectHelper projectHelper = getProjectHelper();

        projectHelper.new AssemblyVisitor(conf) {
            @Override
            public Object visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) {
                String groupMapping = moduleSelection.groupMapping;

                if (groupMapping == null) {
                    groupMapping = "";
                }

                List<ComponentXml.Include> l = moduleSelection.includes;

                ComponentXml.OurModule ours = moduleSelection.ourModule;

                if (ours != null) {
                    ComponentXml.Include inc = new ComponentXml.Include();
                    inc.source = "local";
                    inc.org = key.org;
                    inc.name = key.name;
                    inc.confs = ours.confs;
                    inc.mapping = ours.mapping;

                    inc.revision = key.version.getRevision();
                    inc.branch = key.version.getBranch();
                    inc.tag = key.version.getTag();

                    inc.dependencies = ours.dependencies;

                    // Builds a new list rather than adding to the declaration's list, so the
                    // parsed declaration keeps its original includes.
                    List<ComponentXml.Include> l2 = new ArrayList<ComponentXml.Include>(l.size() + 1);
                    l2.addAll(l);
                    l2.add(inc);

                    l = l2;
                }

                ModuleSelectionIncludes msi = new ModuleSelectionIncludes(moduleSelection.groupMapping, l);

                // Keyed by visitor path; if the same path were reported twice, the later entry
                // would replace the earlier one.
                r.put(path, msi);

                return null;
            }
        }.go();

        return r;
    }

    /**
     * Maps each component selection path the visitor reaches for conf to its select-and-map
     * declaration, unchanged.
     */
    public Map<String, Xml.SelectAndMap> getSelectedComponentsXml(ConfSet conf) throws DorriRiaException {
        final Map<String, Xml.SelectAndMap> r = new HashMap<String, Xml.SelectAndMap>();

        ComponentProjectHelper projectHelper = getProjectHelper();

        projectHelper.new AssemblyVisitor(conf) {
            @Override
            Object visitComponent(String path, Xml.SelectAndMap component) {
                r.put(path, component);
                return null;
            }
        }.go();

        return r;
    }

    /**
     * Expands the source template, whose "confs" variable is already removed. The only variable
     * answered is "version", as the string form of this key's version; every other variable gets
     * null.
     */
    public String releaseSourceFileName() {
        return getNameTemplateOfSource().apply(new NameTemplate.Model() {
            @Override
            public String getValue(String varname) {
                if ("version".equals(varname))
                    return key.version + "";

                return null;
            }
        });
    }

    public NameTemplate getNameTemplateOfOutput() {
        return templateOutput;
    }

    public NameTemplate getNameTemplateOfSource() {
        return templateSource;
    }

    /**
     * An explicit release pattern is used as-is. Otherwise the release name, or the element name
     * when absent, is followed by "{-|confs}{-|version}" and the optional suffix. For name "app"
     * and suffix ".zip" the result is "app{-|confs}{-|version}.zip".
     */
    private String nameTemplatePattern() throws DorriRiaException {
        String pattern = getDeclaration().release.pattern;

        if (pattern != null)
            return pattern;

        String name = getDeclaration().release.name;

        if (name == null)
            name = getName();

        pattern = name + "{-|confs}{-|version}";

        String suffix = this.getDeclaration().release.suffix;

        if (suffix != null) {
            pattern = pattern + suffix;
        }

        return pattern;
    }

    private NameTemplate nameTemplateOfOutput() throws DorriRiaException {
        return NameTemplate.parse(nameTemplatePattern());
    }

    private NameTemplate nameTemplateOfSource() throws DorriRiaException {
        // source file names leave out the confs
        NameTemplate r = nameTemplateOfOutput();
        r.removeVar("confs");
        return r;
    }
}
