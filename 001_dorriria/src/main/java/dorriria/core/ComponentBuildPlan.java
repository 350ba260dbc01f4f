/*
 * Plans the build of one source component in one configuration. resolveDependencies turns each
 * module selection into a ModuleBuildPlan and each selected component into another
 * ComponentBuildPlan. Existing plans in runner.buildPlans are reused; otherwise new ones are
 * created and reported. resolveAndConfigure_ then configures those sub plans and stores a
 * ComponentCDependencies built from them on the configured element. buildActionList_ queues every
 * sub plan's actions before the component's own. Resolution work runs between
 * DorriRiaContext.start and end with the component's project helper context.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMapping;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.CEKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.tuple.Pair;
import dorriria.util.tuple.Triple;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentBuildPlan extends BuildPlan {
    final Component component;

    private final CElement cElement;

    final DorriRiaContext context;

    /**
     * Keyed by assembly path. Insertion order is kept, so sub plans are configured and queued in
     * resolution order: all module selections first, then all components. Within each kind, the
     * order follows the iteration order of the HashMap returned by Component.
     */
    private final Map<String, BuildPlan> subPlans = new LinkedHashMap<String, BuildPlan>();

    public ComponentBuildPlan(DorriRiaRunner runner, CElement<Component> cComponent) throws DorriRiaException {
        super(runner, cComponent.key);
        this.component = cComponent.element;
        // Only source components can be planned; a non-source selected component makes its
        // constructor throw during resolveDependencies.
        if (!component.isSource()) {
            throw DorriRiaException.newProblem("Non-source components not currently supported");
        }
        this.context = component.getProjectHelper().context;
        this.cElement = cComponent;
    }

    public ConfSet getConf() {
        return cElement.getConfiguration();
    }

    @Override
    public CEKey getKey() {
        return (CEKey) super.getKey();
    }

    public CElement expectLoneCPart() {
        return cElement;
    }

    @Override
    protected void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
        report.startResolveMain();
        resolveDependencies();
        report.endResolveMain();

        for (BuildPlan bp : subPlans.values()) {
            bp.resolveAndConfigure(scope, builderScope);
        }

        ComponentCDependencies deps = newCDependencies();

        cElement.setDependencies(deps);
    }

    @Override
    protected Collection<CElement> gatherReleases() throws DorriRiaException {
        return CollectionUtil.singletonList(cElement);
    }

    void resolveDependencies() throws DorriRiaException {
        // The context is started for this component and ended in the finally block, so it is also
        // ended when resolution throws.
        DorriRiaContext.start(context);

        try {
            ProjectHelper phelper = component.getProjectHelper();

            resolveContext(phelper);

            // resolve component module selections

            Map<String, Component.ModuleSelectionIncludes> moduleSelections = component.getModuleSelectionXml(cElement.getConfiguration());

            // For each module selection, every applicable include is resolved to a Module. Each
            // module is paired with its parsed conf expression, its mapping and its dependencies
            // flag.
            for (String k : moduleSelections.keySet()) {
                Map<Module, Triple<ConfExpr, ConfMapping, Boolean>> delements = new HashMap<Module, Triple<ConfExpr, ConfMapping, Boolean>>();
                Component.ModuleSelectionIncludes includes = moduleSelections.get(k);

                for (ComponentXml.Include d : includes.includes) {
                    // Includes whose conf expression is false for this plan's configuration are
                    // dropped before any resolution.
                    if (!DorriRiaUtil.evaluateConfExpr(d.confs, getConf())) {
                        continue;
                    }

                    String source = d.source;

                    // Includes from the "system" and "checkedin" sources are not resolved into
                    // modules and do not reach the sub plan.
                    if ("system".equals(source) || "checkedin".equals(source)) {
                        continue;
                    }

                    EKey dkey = context.newModuleKey(d);
                    Module delement = (Module) resolveElement(context, source, dkey);

                    // module elements need to be configured with their each
                    // individual dependency conf expression

                    ConfExpr confExpr = DorriRiaUtil.parseConfExpr(d.confs);
                    ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping);

                    // Keyed by Module, so two includes resolving to the same module keep only the
                    // later one's expression, mapping and flag.
                    delements.put(delement, new Triple<ConfExpr, ConfMapping, Boolean>(confExpr, mapping, d.dependencies));
                }

                // Pairs this plan's key with the selection path, so each selection of each
                // configured component maps to its own module plan.
                Pair<CEKey, String> key = new Pair<CEKey, String>(getKey(), k);

                BuildPlan subPlan;

                subPlan = runner.buildPlans.get(key);

                if (subPlan == null) {
                    // The selection's group mapping is applied to this plan's configuration to
                    // give the confs the module plan is built for.
                    ConfMapping groupMapping = DorriRiaUtil.parseMapping(includes.groupMapping);
                    ConfSet groupConfs = groupMapping.select(getConf());

                    subPlan = new ModuleBuildPlan(runner, key, getConf(), delements, groupConfs);

                    report.addPlan(subPlan);
                }

                subPlans.put(k, subPlan);
            }

            // resolve component selections

            Map<String, Xml.SelectAndMap> components = component.getSelectedComponentsXml(getConf());

            for (String k : components.keySet()) {
                Xml.SelectAndMap d = components.get(k);

                EKey dkey = context.newElementKey(ElementType.component, d);
                Component delement = (Component) resolveElement(context, d.source, dkey);

                // The selected component's configuration is derived by mapping this plan's
                // configuration. Together with the resolved element key, it forms the CEKey used
                // to find an existing plan.
                ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);
                ConfSet dconf = mapping.select(getConf());

                CEKey cekey = new CEKey(delement.key, dconf);

                BuildPlan subPlan;

                subPlan = runner.buildPlans.get(cekey);

                if (subPlan == null) {
                    // Recurses: the new plan resolves its own selections when it is resolved and
                    // configured as a sub plan.
                    subPlan = new ComponentBuildPlan(runner, delement.getCPart(dconf));

                    report.addPlan(subPlan);
                    report.configure(delement.key, dconf);
                }

                subPlans.put(k, subPlan);
            }
        } finally {
            DorriRiaContext.end();
        }
    }

    /**
     * Turns each sub plan into a dependency under the same path. Module plans become
     * ModuleSelectionDeps carrying their primary modules and excluded keys. Every other sub plan
     * is cast to ComponentBuildPlan and contributes its configured element.
     */
    ComponentCDependencies newCDependencies() throws DorriRiaException {
        DorriRiaContext.start(context);

        try {
            ComponentCDependencies r = new ComponentCDependencies();

            for (String k : subPlans.keySet()) {
                BuildPlan bp = subPlans.get(k);

                if (bp instanceof ModuleBuildPlan) {
                    ModuleBuildPlan mbp = (ModuleBuildPlan) bp;

                    Collection<CElement> mods = mbp.getPrimaryModules();

                    r.addModuleSelection(new ComponentCDependencies.ModuleSelectionDep(k, mods, mbp.excludeDependencies));
                } else {
                    ComponentBuildPlan cbp = (ComponentBuildPlan) bp;

                    r.addComponent(new ComponentCDependencies.ComponentDep(k, cbp.cElement));
                }
            }

            return r;
        } finally {
            DorriRiaContext.end();
        }
    }

    @Override
    protected void resolveBuilders(Scope scope) throws DorriRiaException {
        resolveBuildersForPart(cElement);
    }

    /**
     * Sub plans are queued first, so their actions come before this component's own part for the
     * same task.
     */
    @Override
    protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
        // components outside the workspace are built as releases instead of
        // being set up, and are skipped on unsetup
        if (!cElement.element.isWorkspace()) {
            if (task == Task.eclipse_setup) {
                task = Task.build_release;
            } else if (task == Task.eclipse_unsetup) {
                // Returning here also skips every sub plan, so nothing below an outside component
                // is unset up.
                return;
            }
        }

        for (BuildPlan subPlan : subPlans.values()) {
            subPlan.buildActionList(queue, task);
        }

        buildActionListForPart(queue, task, cElement);
    }
}
