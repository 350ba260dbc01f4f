/*
 * Holds the resolved dependencies of one configured module: module parts keyed by the dependency
 * module's key, and checked-in files kept under the module's checkedin directory, each tagged with
 * a scope and an optional group. The build plan fills it once per element after configuration, and
 * builds then read it for timestamps, class paths and release collections. Scope queries walk from
 * a scope up through its parents and match each level by identity, so a dependency counts for a
 * scope when its own scope is that scope or an ancestor of it.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleCDependencies extends CDependencies {

    //----------------------------------------------------------------------------
    // Nested
    //----------------------------------------------------------------------------

    abstract static class AbstractDep {

        public final String group;
        public final Scope scope;
        public final EKey key;

        AbstractDep(String group, Scope scope, EKey key) {
            this.group = group;
            this.scope = scope;
            this.key = key;
        }
    }

    //----------------------------------------------------------------------------

    public static class PartDep extends AbstractDep {

        /**
         * The configured dependency element; its release and dependencies are read when collecting
         * class paths and modules.
         */
        public final CElement cElement;

        public PartDep(String group, Scope scope, CElement cElement) {
            // The key comes from the dependency's module, so two entries for one module collapse
            // into one entry in the map.
            super(group, scope, cElement.getPart().key);
            this.cElement = cElement;
        }
    }

    //----------------------------------------------------------------------------

    public class CheckedInDep extends AbstractDep {

        String type;

        public CheckedInDep(String group, Scope scope, String name, String type) {
            // Keyed by the file name alone, without a version.
            super(group, scope, EKey.newUnversioned("checkedin", null, name));
            this.type = type;
        }

        /**
         * Resolves to the file name inside the checkedin folder of the module's project directory.
         */
        File getFile() {
            File dir = new File(module.getProjectDirectory(), "checkedin");
            return new File(dir, key.name);
        }
    }

    //----------------------------------------------------------------------------

    public final Map<EKey, PartDep> elements = new HashMap<EKey, PartDep>();
    public final Map<EKey, CheckedInDep> checkedIns = new HashMap<EKey, CheckedInDep>();
    private final Module module;

    //----------------------------------------------------------------------------

    public ModuleCDependencies(Module module) {
        this.module = module;
    }

    public void addPart(PartDep dep) {
        elements.put(dep.key, dep);
    }

    public void addCheckedIn(CheckedInDep dep) {
        checkedIns.put(dep.key, dep);
    }

    @Override
    public long lastModified() {
        // Starts at Long.MIN_VALUE, so with no builders, parts or files the result is that value;
        // otherwise it is the latest time found. A missing checked-in file counts as 0, as
        // File.lastModified returns.
        long r = Long.MIN_VALUE;
        for (Module m : builders.values()) {
            try {
                // Builder modules are timed through their part for the empty configuration.
                r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
            } catch (DorriRiaException e) {
                // Configuration failures are rethrown unchecked because lastModified() cannot
                // declare DorriRiaException.
                throw new Error(e);
            }
        }
        for (PartDep pd : elements.values()) {
            r = Math.max(r, pd.cElement.lastModification());
        }
        for (CheckedInDep cid : checkedIns.values()) {
            r = Math.max(r, cid.getFile().lastModified());
        }
        return r;
    }

    //----------------------------------------------------------------------------

    public void buildModuleCollection(CollectionUtil.Filter<AbstractDep> inclusionFilter, Collection<IModuleRelease> modules, Collection<PartDep> elements) {
        // Adds the release of each accepted dependency, then recurses into that dependency's own
        // parts, so the result is transitive; rejected entries are not descended into. The
        // elements parameter shadows the field of the same name.
        for (PartDep md : elements) {
            if (inclusionFilter.accept(md)) {
                modules.add((ModuleRelease) md.cElement.release);
                ModuleCDependencies mcdeps = (ModuleCDependencies) md.cElement.getDependencies();
                mcdeps.buildModuleCollection(inclusionFilter, modules, mcdeps.getParts().values());
            }
        }
    }

    public void buildClassPath(Scope scope, Collection<String> elements) {
        // Walks from the given scope up through its parents, adding at each level only entries
        // whose scope is exactly that level. Narrower-scope entries therefore come first, and each
        // dependency release extends the path for the original scope.
        for (Scope s = scope; s != null; s = s.getParent()) {
            for (PartDep pd : getParts().values()) {
                if (pd.scope != s) {
                    continue;
                }
                ModuleRelease d = (ModuleRelease) pd.cElement.release;
                d.buildClassPath(scope, elements);
            }
            for (CheckedInDep cid : getCheckedIns().values()) {
                if (cid.scope != s) {
                    continue;
                }
                elements.add(cid.getFile().getAbsolutePath());
            }
        }
    }

    public Map<EKey, AbstractDep> getAll() {
        Map<EKey, AbstractDep> r = new HashMap<EKey, AbstractDep>();
        // Parts and checked-in dependencies; their keys differ, checked-ins being unversioned.
        r.putAll(elements);
        r.putAll(checkedIns);
        return r;
    }

    /**
     * A null group never matches, even when the group looked for is null.
     */
    private boolean isGroup(String lookingFor, String actual) {
        if (actual == null) {
            return false;
        }
        return actual.equals(lookingFor);
    }

    public Map<EKey, PartDep> getParts() {
        return elements;
    }

    public Map<EKey, PartDep> getPartsForGroup(String group) {
        Map<EKey, PartDep> r = new HashMap<EKey, PartDep>();
        for (EKey key : elements.keySet()) {
            PartDep pd = elements.get(key);
            if (isGroup(group, pd.group)) {
                r.put(key, pd);
            }
        }
        return r;
    }

    public Map<EKey, CheckedInDep> getCheckedIns() {
        return checkedIns;
    }

    public Map<EKey, CheckedInDep> getCheckedInsForScope(Scope scope) {
        Map<EKey, CheckedInDep> r = new HashMap<EKey, CheckedInDep>();
        for (EKey key : checkedIns.keySet()) {
            CheckedInDep ed = checkedIns.get(key);
            // Exact scope match only; entries of ancestor scopes are not included.
            if (scope == ed.scope) {
                r.put(key, ed);
            }
        }
        return r;
    }

    /**
     * Collects releases for the scope and its ancestors into a set, so a release reached at
     * several levels appears once; parts without a release are skipped.
     */
    public Collection<IModuleRelease> asCollection(Scope scope) {
        Set<IModuleRelease> r = new HashSet<IModuleRelease>(elements.size());
        for (Scope s = scope; s != null; s = s.getParent()) {
            for (PartDep pd : elements.values()) {
                if (pd.scope != s) {
                    continue;
                }
                if (pd.cElement.release == null) {
                    continue;
                }
                r.add((ModuleRelease) pd.cElement.release);
            }
        }
        return r;
    }
}
