/*
 * Builds the dependency graph for one module or for a selection of modules, configures every node
 * in it, and turns it into a build action queue. Resolution walks dependency declarations
 * depth-first from the initial node, and the shared nodes map keeps one ModuleNode per module key.
 * Configuration then handles a node only once every node pointing at it is configured, and it
 * passes mapped configuration sets along the edges. The per-element dependency objects are built
 * only after every node is configured. Builder resolution and action-list building follow those
 * objects and the node elements, so resolveAndConfigure_ must run first.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.tuple.Triple;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleBuildPlan extends BuildPlan {

    //------------------------------------------------------------------------------------------
    // Nested: nodes
    //------------------------------------------------------------------------------------------

    private static class Outgoing {

        /**
         * Key of the dependency as the source node declares it; the edge is stored under this key
         * in the source's outgoing map, and newCDependencies later looks it up with the same key.
         */
        final EKey dkey;
        final ModuleNode node;
        /**
         * Evaluated against the source node's configuration. When false, the edge hands no
         * configuration to its target, and builder resolution and action-list building skip it.
         */
        final ConfExpr selectConfs;
        final Scope scope;
        /**
         * Turns the source node's configuration into the set handed to the target node.
         */
        final ConfMapping mapping;

        Outgoing(EKey dkey, ModuleNode node, ConfExpr selectConfs, Scope scope, ConfMapping mapping) {
            this.dkey = dkey;
            this.node = node;
            this.selectConfs = selectConfs;
            this.scope = scope;
            this.mapping = mapping;
        }
    }

    //------------------------------------------------------------------------------------------

    private abstract class Node {

        final EKey key;
        /**
         * Nodes with an edge into this one, keyed by their node key; this node cannot be
         * configured until all of them are.
         */
        final Map<EKey, Node> incoming = new HashMap<EKey, Node>();
        /**
         * Configuration sets pushed in by each source node whose edge selector matched, keyed by
         * that source's node key; the constructors also seed an injector entry on the initial
         * node.
         */
        final Map<EKey, ConfSet> incomingConfs = new HashMap<EKey, ConfSet>();
        final Map<EKey, Outgoing> outgoing = new HashMap<EKey, Outgoing>();
        /**
         * Null until configure runs; a non-null value is what isConfigured tests.
         */
        ConfSet conf_node = null;

        Node(EKey key) {
            this.key = key;
        }

        private EKey key() {
            return key;
        }

        /**
         * Records the edge on both ends, so the target learns this node as a prerequisite for its
         * own configuration.
         */
        public void addOutgoing(Outgoing outgoing) {
            this.outgoing.put(outgoing.dkey, outgoing);
            outgoing.node.incoming.put(key(), this);
        }

        boolean isConfigured() {
            return conf_node != null;
        }

        /**
         * A node with no incoming nodes is configurable at once.
         */
        boolean isConfigurable() {
            for (Node node : incoming.values()) {
                if (!node.isConfigured()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Only recurses into targets; ModuleNode discovers its edges before calling this.
         */
        void resolveDependencies() throws DorriRiaException {
            for (Outgoing o : outgoing.values()) {
                o.node.resolveDependencies();
            }
        }

        abstract void buildActionList(ActionQueue queue, Task task) throws Exception;

        /**
         * Example: if two sources push {a} and {b}, both are added to the builder, and a source
         * module also adds the plan's group configurations. Each matching edge then overwrites the
         * target's entry for this node, so a target sees a source's contribution only after that
         * source has run, which is why configure() orders nodes by isConfigurable.
         */
        void configure() throws DorriRiaException {
            ConfSet.Builder builder = new ConfSet.Builder();
            for (ConfSet confs : incomingConfs.values()) {
                builder.addAll(confs);
            }
            if (this instanceof ModuleNode) {
                Module m = ((ModuleNode) this).module;
                if (m.isSource()) {
                    builder.addAll(groupConfs);
                }
            }
            conf_node = builder.build();
            for (Outgoing o : outgoing.values()) {
                if (o.selectConfs.evaluate(conf_node)) {
                    ConfSet out = o.mapping.select(conf_node);
                    o.node.incomingConfs.put(key(), out);
                }
            }
        }

        /**
         * Follows only edges whose scope is included in the requested scope and whose selector
         * matches this node's configuration, so conf_node must already be set.
         */
        void resolveBuilders(Scope scope) throws DorriRiaException {
            for (Outgoing o : outgoing.values()) {
                if (!scope.includes(o.scope)) {
                    continue;
                }
                if (!o.selectConfs.evaluate(conf_node)) {
                    continue;
                }
                o.node.resolveBuilders(scope);
            }
        }

        public String toString() {
            return key + " " + (conf_node == null ? "[unconfigured]" : conf_node + "");
        }
    }

    //------------------------------------------------------------------------------------------

    private class SelectionNode extends Node {

        SelectionNode(EKey key) {
            super(key);
        }

        /**
         * The selection root has no part of its own; it queues the element of each module its
         * selectors pick.
         */
        @Override
        public void buildActionList(ActionQueue queue, Task task) throws Exception {
            for (Outgoing o : outgoing.values()) {
                if (!o.selectConfs.evaluate(conf_node)) {
                    continue;
                }
                ModuleBuildPlan.this.buildActionList(queue, task, o.node.cElement);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private class ModuleNode extends Node {

        final Module module;
        private boolean resolved = false;
        private CElement cElement = null;

        public ModuleNode(Module module) {
            super(module.key);
            this.module = module;
        }

        /**
         * Looks up the dependency's module through the plan's resolver and reuses the existing
         * node for its key, so a module reached by several paths gets one node and one
         * configuration.
         */
        private ModuleNode resolveNext(String source, EKey dkey) throws DorriRiaException {
            Module dmodule = (Module) resolveElement(module.context, source, dkey);
            if (hasNode(dmodule))
                return (ModuleNode) getNode(dmodule);
            else
                return addNode(dmodule);
        }

        @Override
        void resolveDependencies() throws DorriRiaException {
            // The flag is set before recursing, so a cycle leading back to this node stops here
            // instead of recursing without end.
            if (resolved) {
                return;
            }
            resolved = true;
            // Dependency keys and lookups are evaluated within this module's context; the finally
            // block closes it even when resolution throws.
            DorriRiaContext.start(module.context);
            try {
                resolveContext(module);

                Iterable<Xml.SelectAndMap> deps = module.getDependenciesXml();
                for (Xml.SelectAndMap d : deps) {
                    String source = d.source;
                    // Dependencies whose source is system get no node and no edge.
                    if ("system".equals(source)) {
                        continue;
                    }
                    EKey dkey = module.context.newModuleKey(d);
                    ConfExpr confs = DorriRiaUtil.parseConfExpr(d.confs);

                    ModuleNode dnode = resolveNext(source, dkey);
                    // A missing scope defaults to MAIN and a missing mapping to the empty mapping.
                    Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);

                    addOutgoing(new Outgoing(dkey, dnode, confs, scope, mapping));
                }
            } finally {
                DorriRiaContext.end();
            }
            // Targets are visited only after this context is closed, and each target opens its
            // own.
            super.resolveDependencies();
        }

        @Override
        void configure() throws DorriRiaException {
            // The part element is created from the merged configuration; dependent nodes later
            // read it through their edges.
            super.configure();
            report.configure(module.key, conf_node);
            cElement = module.getCPart(conf_node);
        }

        /**
         * Rebuilds the dependency list from the declarations, keeping only entries whose
         * configuration expression matches this node's configuration. Each kept module entry finds
         * its edge by the key used during resolution and takes that target's cElement, so every
         * target must already be configured.
         */
        public ModuleCDependencies newCDependencies() throws DorriRiaException {
            DorriRiaContext.start(module.context);
            try {
                ModuleCDependencies dependencies = new ModuleCDependencies(module);
                Iterable<Xml.SelectAndMap> ds = module.getDependenciesXml();
                for (Xml.SelectAndMap d : ds) {
                    if (!DorriRiaUtil.evaluateConfExpr(d.confs, conf_node)) {
                        continue;
                    }
                    Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
                    EKey dkey = module.context.newModuleKey(d);
                    String source = d.source;
                    if ("system".equals(source)) {
                        continue;
                    }
                    Outgoing outgoing = this.outgoing.get(dkey);
                    dependencies.addPart(new ModuleCDependencies.PartDep(null, scope, outgoing.node.cElement));
                }
                // Checked-in files are filtered by the same configuration rule and carry their
                // declared scope, defaulting to MAIN.
                for (ModuleXml.CheckedIn checkedIn : module.getDeclaration().dependencies.checkedIns) {
                    if (!DorriRiaUtil.evaluateConfExpr(checkedIn.confs, conf_node)) {
                        continue;
                    }
                    Scope scope = DorriRiaUtil.getScope(checkedIn.scope, Scope.MAIN);
                    dependencies.addCheckedIn(
                            dependencies.new CheckedInDep(null, scope, checkedIn.name, checkedIn.type));
                }
                return dependencies;
            } finally {
                DorriRiaContext.end();
            }
        }

        @Override
        void resolveBuilders(Scope scope) throws DorriRiaException {
            // Resolves builders for this node's own element before descending to its dependencies.
            resolveBuildersForPart(cElement);
            super.resolveBuilders(scope);
        }

        @Override
        public void buildActionList(ActionQueue queue, Task task) throws Exception {
            ModuleBuildPlan.this.buildActionList(queue, task, cElement);
        }
    }

    //------------------------------------------------------------------------------------------

    private final Map<EKey, Node> nodes = new HashMap<EKey, Node>();
    /**
     * Scopes requested so far, each with its ancestors; empty means the graph has not yet been
     * resolved.
     */
    private final Set<Scope> resolvedScopes = new HashSet<Scope>();
    private Node initialNode;

    /**
     * Keys of selected modules whose triple flag is false; empty for a single-module plan.
     */
    public final Set<EKey> excludeDependencies;
    /**
     * Added to the configuration of every source module; empty for a single-module plan.
     */
    final ConfSet groupConfs;

    /**
     * Single-module plan: the module's node is the root, and it has no real incoming node, so it
     * receives the element's configuration through a synthetic injector key.
     */
    public ModuleBuildPlan(DorriRiaRunner builder, CElement<Module> cmodule) {
        super(builder, cmodule.key);
        initialNode = addNode(cmodule.element);
        initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), cmodule.configuration);
        excludeDependencies = CollectionUtil.EMPTY_SET;
        groupConfs = ConfSet.EMPTY;
    }

    /**
     * Selection plan: a dummy SelectionNode is the root and receives confs through the injector
     * key. It links to each listed module with MAIN scope, using the triple's first value as the
     * selector and its second as the mapping.
     */
    public ModuleBuildPlan(DorriRiaRunner builder, Object key, ConfSet confs, Map<Module, Triple<ConfExpr, ConfMapping, Boolean>> elements, ConfSet groupConfs) {
        super(builder, key);
        initialNode = new SelectionNode(EKey.newUnversioned(null, "-system-", "-dummy-"));
        nodes.put(initialNode.key, initialNode);
        initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), confs);
        excludeDependencies = new HashSet<EKey>();
        for (Module m : elements.keySet()) {
            Triple<ConfExpr, ConfMapping, Boolean> mconf = elements.get(m);
            ModuleNode mnode = addNode(m);
            initialNode.addOutgoing(new Outgoing(m.key, mnode, mconf.a, Scope.MAIN, mconf.b));
            if (!mconf.c) {
                excludeDependencies.add(m.key);
            }
        }
        this.groupConfs = groupConfs;
    }

    /**
     * Valid only for a single-module plan; a selection plan throws Error.
     */
    public Module expectModule() {
        if (initialNode instanceof ModuleNode) {
            return ((ModuleNode) initialNode).module;
        }
        throw new Error("Plan is ModuleSelection:" + this);
    }

    /**
     * Returns null until the plan has been configured.
     */
    public CElement expectLoneCPart() {
        if (initialNode instanceof ModuleNode) {
            return ((ModuleNode) initialNode).cElement;
        }
        throw new Error("Plan is ModuleSelection:" + this);
    }

    /**
     * For a selection plan these are the selected modules. Edges with another scope are left out,
     * and an entry is null if the plan has not been configured yet.
     */
    @SuppressWarnings("boxing")
    public Collection<CElement> getPrimaryModules() {
        Map<EKey, Outgoing> os = initialNode.outgoing;
        List<CElement> r = new ArrayList<CElement>(os.size());
        for (EKey ekey : os.keySet()) {
            Outgoing o = os.get(ekey);
            if (o.scope == Scope.MAIN) {
                r.add(o.node.cElement);
            }
        }
        return r;
    }

    //------------------------------------------------------------------------------------------
    // Node mgmt
    //------------------------------------------------------------------------------------------

    private boolean hasNode(Module p) {
        return nodes.containsKey(p.key);
    }

    private Node getNode(Module p) {
        return nodes.get(p.key);
    }

    /**
     * Replaces any node already under the same key, so callers check hasNode first.
     */
    private ModuleNode addNode(Module p) {
        ModuleNode r = new ModuleNode(p);
        nodes.put(r.key, r);
        return r;
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
        // The whole graph is resolved and configured only on the first call; a later call only
        // records its scope and the ancestors of it.
        boolean resolved = !resolvedScopes.isEmpty();
        for (Scope s = scope; s != null; s = s.getParent()) {
            resolvedScopes.add(s);
        }
        if (resolved) {
            return;
        }

        report.startResolveMain();
        initialNode.resolveDependencies();

        report.startSection("\n--- Configure ---");
        configure();
    }

    @Override
    protected Collection<CElement> gatherReleases() throws DorriRiaException {
        // A set, so a shared element appears once; the selection root is skipped because it has no
        // element.
        Collection<CElement> r = new HashSet<CElement>();
        for (Node n : nodes.values()) {
            if (!(n instanceof ModuleNode)) {
                continue;
            }
            ModuleNode mn = (ModuleNode) n;
            r.add(mn.cElement);
        }
        return r;
    }

    @Override
    protected void resolveBuilders(Scope scope) throws DorriRiaException {
        initialNode.resolveBuilders(scope);
    }

    /**
     * Each pass configures at most one node, the first configurable one the iterator finds, and
     * then restarts the scan. reverseOrder ends with the first node configured, so every
     * dependency comes before the nodes that depend on it when the dependency objects are set. A
     * pass that configures nothing means every remaining node waits on another unconfigured node,
     * and the Error lists them.
     */
    private void configure() throws DorriRiaException {
        Set<Node> nodes = new HashSet<Node>(this.nodes.values());
        LinkedList<Node> reverseOrder = new LinkedList<Node>();
        int sizeBefore;
        int sizeAfter;
        do {
            sizeBefore = nodes.size();
            Iterator<Node> it = nodes.iterator();
            while (it.hasNext()) {
                Node n = it.next();
                if (n.isConfigurable()) {
                    n.configure();
                    it.remove();
                    reverseOrder.addFirst(n);
                    break;
                }
            }
            sizeAfter = nodes.size();
            if (sizeAfter == 0) {
                // finished, now we can set dependencies
                for (Node n : reverseOrder) {
                    if (!(n instanceof ModuleNode)) {
                        continue;
                    }
                    ModuleNode mn = (ModuleNode) n;
                    mn.cElement.setDependencies(mn.newCDependencies());
                }
                return;
            }
        } while (sizeAfter != sizeBefore);
        throw new Error("Could not configure due to cyclical dependency: " + nodes);
    }

    //------------------------------------------------------------------------------------------
    // Queue
    //------------------------------------------------------------------------------------------

    @Override
    protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
        initialNode.buildActionList(queue, task);
    }

    /**
     * Queues dependencies depth-first before the element itself, so a dependency's actions come
     * ahead of its users' actions, and the possibly substituted task is passed down to them. A
     * non-workspace element builds its release instead of being set up.
     */
    protected void buildActionList(ActionQueue queue, Task task, CElement cElement) throws Exception {
        if (!cElement.element.isWorkspace()) {
            if (task == Task.eclipse_setup) {
                task = Task.build_release;
            } else if (task == Task.eclipse_unsetup) {
                return; // non-workspace modules need no eclipse unsetup
            }
        }

        // The element's own context stays open while its dependencies are walked and is closed
        // before its own actions are queued.
        DorriRiaContext.start(cElement.getPart().context);
        try {
            ModuleCDependencies mcdeps = (ModuleCDependencies) cElement.getDependencies();
            for (ModuleCDependencies.PartDep pd : mcdeps.elements.values()) {
                // Only dependencies whose scope is included in the task's scope are followed.
                if (!task.getScope().includes(pd.scope)) {
                    continue;
                }
                buildActionList(queue, task, pd.cElement);
            }
        } finally {
            DorriRiaContext.end();
        }
        buildActionListForPart(queue, task, cElement);
    }

}
