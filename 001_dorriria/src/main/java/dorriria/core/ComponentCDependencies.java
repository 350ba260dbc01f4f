/*
 * Records what a configured component depends on: selected components and module selections, each
 * keyed by assembly path, alongside the inherited builders. lastModified takes the latest
 * modification time across builders, selected components and selected modules. ModuleSelectionDep
 * expands a selection into the module releases ComponentBuildProject packages.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentCDependencies extends CDependencies {
    public final Map<String, ComponentDep> components = new HashMap<String, ComponentDep>();
    public final Map<String, ModuleSelectionDep> moduleSelections = new HashMap<String, ModuleSelectionDep>();

    public void addComponent(ComponentDep dep) {
        // Entries are keyed by path, so adding a second dependency with the same path replaces the
        // first.
        components.put(dep.key, dep);
    }

    public void addModuleSelection(ModuleSelectionDep dep) {
        moduleSelections.put(dep.key, dep);
    }

    @Override
    public long lastModified() {
        // Starts at Long.MIN_VALUE, which is also the result when there are no builders,
        // components or modules.
        long r = Long.MIN_VALUE;

        for (Module m : builders.values()) {
            try {
                r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
            } catch (DorriRiaException e) {
                // lastModified declares no checked exception, so a failure getting a builder's
                // part is rethrown as an Error.
                throw new Error(e);
            }
        }

        for (ComponentDep cd : components.values()) {
            r = Math.max(r, cd.cElement.lastModification());
        }

        for (ModuleSelectionDep msd : moduleSelections.values()) {
            for (CElement cp : msd.modules) {
                r = Math.max(r, cp.lastModification());
            }
        }

        return r;
    }
    
    public static class ModuleSelectionDep {
        final String key;
        final Collection<CElement> modules;
        final Set<EKey> excludeDependencies;

        public ModuleSelectionDep(String key, Collection<CElement> modules, Set<EKey> excludeDependencies) {
            this.key = key;
            this.modules = modules;
            this.excludeDependencies = excludeDependencies;
        }

        /**
         * Each primary module's release is added without passing the filter. Unless its key is in
         * excludeDependencies, its own dependencies are then added through the module's dependency
         * tree, which receives the filter.
         */
        public void buildModuleCollection(CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter, Collection<IModuleRelease> modules) {
            for (CElement cElement : this.modules) {
                modules.add((ModuleRelease) cElement.release);

                if (!excludeDependencies.contains(cElement.element.key)) {
                    ModuleCDependencies mcdeps = (ModuleCDependencies) cElement.getDependencies();
                    mcdeps.buildModuleCollection(inclusionFilter, modules, mcdeps.getParts().values());
                }
            }
        }
    }

    public static class ComponentDep {
        final String key;
        final CElement<Component> cElement;

        public ComponentDep(String key, CElement<Component> cElement) {
            this.key = key;
            this.cElement = cElement;
        }
    }
}
