/*
 * Loads a component's assembly build file and walks its assembly tree. The parsed file is read on
 * the first call to getBuildXml and cached, and every later query uses that copy. AssemblyVisitor
 * starts at the release name and resolves each named result once per visitor. It visits group
 * members in a fixed order, and the visit hooks that subclasses override decide what each node
 * yields. getBuildDependencies uses such a visitor to collect every assembler reached under a
 * given configuration.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentProjectHelper extends ProjectHelper
{
    final Component component;

    /**
     * Null until getBuildXml first runs; expectAssemblyResult reads this field directly, so it
     * relies on that call having happened first, which AssemblyVisitor.go does.
     */
    private ComponentXml.DorririaComponentAssembly buildXml;

    ComponentProjectHelper(Component component)
    {
        super(component);
        this.component = component;
    }

    @Override
    public ComponentXml.DorririaComponentAssembly getBuildXml()
    throws DorriRiaException
    {
        // A parse failure leaves the field null, so the next call tries to parse again.
        if (buildXml == null) {
            File f = new File(component.getMetaDirectory(), DorriRiaUtil.FILENAME_CMP_BUILD);
            buildXml = (ComponentXml.DorririaComponentAssembly) DorriRiaUtil.parseXml(component.dorriria, f);
        }
        return buildXml;
    }

    public ComponentXml.Assembly getAssemblyXml()
    throws DorriRiaException
    {
        return getBuildXml().assembly;
    }

    // build-direction

    @Override
    public Iterable<? extends Xml.SelectWithSource> getBuildDependencies(final ConfSet configuration)
    throws DorriRiaException
    {
        // A set, so an assembler reached through several paths is listed once; assemblers under an
        // if branch not chosen by the configuration are never visited and so are not listed.
        final Collection<Xml.SelectWithSource> dependencies = new HashSet<Xml.SelectWithSource>(10);
        new AssemblyVisitor(configuration){
            @Override
            public Object visitAssembler(String path,
                    ComponentXml.Assembler assembler,
                    Map inputs)
            {
                dependencies.add(assembler);
                return null;
            }
        }.go();
        return dependencies;
    }

    // /build-direction

    ComponentXml.AssemblyResult expectAssemblyResult(String name)
    throws DorriRiaException
    {
        // Looks the name up by linear scan; the first result with a matching name wins if names
        // repeat.
        for (ComponentXml.AssemblyResult assemblyResult : buildXml.assembly.assemblyResults)
        {
            if (name.equals(assemblyResult.name)) {
                return assemblyResult;
            }
        }
        // An unknown reference fails the whole walk instead of yielding null.
        throw DorriRiaException.newProblem("Bad reference, no <artifact> or <module-selection> id for ref: "
            + name);
    }

    /**
     * Walks the assembly tree, starting at the release reference,
     * and calls the visit methods for each node.
     *
     * @param <R> The type holding a recurseGroup result
     */
    abstract class AssemblyVisitor<R>
    {
        final ConfSet configuration;

        AssemblyVisitor()
        {
            // With no configuration, conf expressions are evaluated against null; the result
            // depends on how DorriRiaUtil handles that.
            this(null);
        }

        AssemblyVisitor(ConfSet configuration)
        {
            this.configuration = configuration;
        }

        // -------- down direction

        R go()
        throws DorriRiaException
        {
            String startRef = getBuildXml().assembly.release;
            return recurseNamed(startRef);
        }

        R visitComponent(String path, Xml.SelectAndMap component) throws DorriRiaException
        {
            return null;
        }

        R visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) throws DorriRiaException
        {
            return null;
        }

        R visitAssembler(String path,
                ComponentXml.Assembler assembler,
                Map<String, R> inputs)
        throws DorriRiaException
        {
            return null;
        }

        R visitGroup(String path, ComponentXml.AssemblyGroup group, List<R> members)
        throws DorriRiaException
        {
            return null;
        }

        /**
         * Per-visitor cache of finished named results, so a result referenced from several groups
         * is walked and visited only once. A result is stored only after its subtree is done.
         */
        Map<String, R> norecurse = new HashMap<String, R>();

        R recurseNamed(String name)
        throws DorriRiaException
        {
            if (norecurse.containsKey(name)) {
                return norecurse.get(name);
            }
            R result = recurseGroup(name, expectAssemblyResult(name));
            norecurse.put(name, result);
            return result;
        }

        private String subpath(int size, String path, int index)
        {
            // Example: path "rel", size 3, index 2 gives "rel_2"; with size 1 the group's only
            // member keeps "rel" itself.
            if (size == 1) return path;
            else return path + "_" + index;
        }

        R recurseGroup(String path, ComponentXml.AssemblyGroup group)
        throws DorriRiaException
        {
            return visitGroup(path, group, recurseGroupMembers(path, group));
        }

        List<R> recurseGroupMembers(String path, ComponentXml.AssemblyGroup group)
        throws DorriRiaException
        {
            // The size from group.count() decides whether members get an index suffix at all, and
            // indexes keep counting across every member kind in the order below.
            int size = group.count();
            List<R> members = new ArrayList<R>(size);
            int i = 0;
            // References take up index positions but get no subpath, since they recurse by name,
            // not by path.
            if (group.ref != null) {
                ++i;
                members.add(recurseNamed(group.ref));
            }
            for (ComponentXml.Ref ref : group.refs) {
                ++i;
                members.add(recurseNamed(ref.name));
            }

            for (ComponentXml.Assembler ass : group.assemblers) {

                // Inputs are recursed before visitAssembler is called, so the hook receives
                // finished input results. Example: one ref then two assemblers, with size 3, gives
                // the assemblers paths "p_1" and "p_2".
                String path2 = subpath(size, path, i++);
                members.add(
                    visitAssembler(path2, ass,
                        recurseInputs(path2, ass.inputList)));
            }

            for (ComponentXml.Component c : group.components) {
                if (DorriRiaUtil.evaluateConfExpr(c.confs, configuration)) {
                    members.add(visitComponent(subpath(size, path, i), c));
                }
                // The index advances even for components the configuration excludes, so the paths
                // of the later members do not change with the configuration.
                ++i; // index is just the position in the XML file
            }
            for (ComponentXml.ModuleSelection moduleSelection : group.moduleSelections)
            {
                members.add(visitModuleSelection(subpath(size, path, i++), moduleSelection));
            }

            // Only the chosen branch of each conditional is walked, and its result lands at the
            // conditional's own position.
            for (ComponentXml.If conditional : group.ifs)
            {
                String path2 = subpath(size, path, i++);
                members.add(recurseIf(path2, conditional));
            }

            // The list holds only visited members, so an excluded component leaves no entry, but a
            // hook that returns null still adds a null.
            return members;
        }

        /** @return map from input parameter names to results */
        Map<String, R> recurseInputs(String path, List<ComponentXml.Input> inputs)
        throws DorriRiaException
        {
            // Linked used below, to make objects more
            // predictable for single-input case.
            // But then we need to do a name check...
            Map<String, R> results = new LinkedHashMap<String,R>(inputs.size());
            for (ComponentXml.Input input : inputs) {
                // The derived path scopes the input's subtree, so nested assemblers get distinct
                // paths.
                String inputPath = input.appendToPath(path);
                R result = recurseGroup(inputPath, input);
                // An unnamed input is keyed by null and shown as "anonymous".
                String name = input.name == null ? "anonymous" : input.name;
                // A second unnamed input also clashes, since every unnamed input is stored under
                // the same null key.
                if (results.containsKey(input.name)) throw DorriRiaException.newProblem("Multiple inputs must have " +
                    		"distinct names: " + name);
                results.put(input.name, result);
            }
            return results;
        }

        R recurseIf(String path, ComponentXml.If conditional) throws DorriRiaException
        {
            // The configuration chosen in the constructor decides the branch; the same conditional
            // visited by another visitor may take the other branch.
            if (DorriRiaUtil.evaluateConfExpr(conditional.confs, configuration)) {
                return recurseGroup(path, conditional.then);
            }
            else {
                return recurseGroup(path, conditional.else_);
            }
        }

    }
}
