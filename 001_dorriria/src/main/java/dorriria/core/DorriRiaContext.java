/*
 * Holds per-file resolution state for a builtin, main or build descriptor. Repositories and
 * builders live in PObject tables that are chained to the tables of parent contexts, so lookups
 * fall back to the parents added with addParents. Repository entries come from Xml declarations:
 * either a ref that delegates to a repository already in scope, or a repository built by the
 * DorriRia resolver from a type and url. newElementKey turns a select into an EKey, and
 * resolveElement caches results per source and key. Moving versions go through a workspace or
 * head-revision lookup, while fixed versions go straight to the library, and build contexts keep
 * upstream revisions in a JSON file in the element's meta directory.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.IRepository;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.ExceptionContext;
import dorriria.core.util.PObject;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Task specific memory for the task be performed
 *
 */
public class DorriRiaContext extends ExceptionContext
{
    /**
     * Which descriptor a context serves; filename maps main and build to XML names chosen by the
     * element type, and builtin to a placeholder name.
     */
    static enum Type
    {
        builtin, main, build
    }

    final ElementResolver resolver;
    public final Element element;

    final Type type;

    /**
     * Stays empty until addParents is called, and isInited tests exactly that.
     */
    private List<DorriRiaContext> parents;

    /**
     * Cache for resolveElement, keyed by the source name paired with the dependency key.
     */
    private Map<Pair<String, EKey>, Element> resolvedElements;

    /**
     * Indices into pobjs; SIZE is the table count that addParents loops over.
     */
    private static final int REPOSITORIES = 0;
    private static final int BUILDERS = 1;
    private static final int SIZE = 2;

    @SuppressWarnings("unchecked")
    private final PObject[] pobjs = new PObject[SIZE];

    /**
     * For build.xml files
     */
    private Map<String, String> upstreamRevisions;

    /**
     * Both tables are created empty here, so addParents can later attach parent tables to them as
     * prototypes.
     */
    private DorriRiaContext(ElementResolver resolver, Element element, Type type)
    {
        pobjs[REPOSITORIES] = new PObject<RepositoryRef>();
        pobjs[BUILDERS] = new PObject<BuilderInstance>();
        parents = new LinkedList<>();
        resolvedElements = new HashMap<>();

        this.resolver = resolver;
        this.element = element;
        this.type = type;
    }

    /**
     * For builtin repositories
     * 
     * @param resolver
     */
    public DorriRiaContext(ElementResolver resolver)
    {
        this(resolver, null, Type.builtin);
    }

    /**
     * For m.xml and b.xml files that have been resolved to a fixed revision and
     * have a source-able identity
     * 
     * @param element
     *            with a Workspace fixed revision
     * @param type
     */
    public DorriRiaContext(Element element, Type type)
    {
        // The resolver is read from the element, so a null element fails here; builtin contexts
        // use the resolver-only constructor instead.
        this(element.resolver, element, type);
    }

    @Override
    public String getExceptionPreface()
    {
        return element == null ? "" : element.toString() + "\n";
    }

    public boolean isInited()
    {
        return parents.size() > 0;
    }

    /**
     * Parents are appended in argument order, and for each table index their tables become
     * prototypes of this context's table. That way a repository or builder missing here is found
     * through a parent. With no arguments, parents stays empty and isInited remains false.
     */
    public void addParents(DorriRiaContext... parentContexts)
    {
        for (DorriRiaContext pc : parentContexts)
        {
            parents.add(pc);
        }
        for (int i = 0; i < SIZE; i++)
        {
            PObject[] prototypes = new PObject[parentContexts.length];
            int j = 0;
            for (DorriRiaContext pc : parentContexts)
            {
                prototypes[j] = pc.pobjs[i];
                j++;
            }
            pobjs[i].addPrototypes(prototypes);
        }
    }

    public BuilderInstance getBuilder(String id)
    {
        return (BuilderInstance) pobjs[BUILDERS].get(id);
    }

    public void addBuilder(String id, BuilderInstance value)
    {
        pobjs[BUILDERS].put(id, value);
    }

    public RepositoryRef getRepository(String key)
    {
        return (RepositoryRef) pobjs[REPOSITORIES].get(key);
    }

    public void addRepository(RepositoryRef value)
    {
        pobjs[REPOSITORIES].put(value.name, value);
    }

    /**
     * used by builtins and DorriRia.addRepository to add/replace a repository
     * 
     * @return the added repository reference
     */
    public RepositoryRef addRepository(final String name,
            final IRepository repository, String defaultOrg)
    {
        // Anonymous reference whose repository is fixed to the object passed in, rather than
        // located later.
        RepositoryRef repoRef = new RepositoryRef(this, name, defaultOrg)
        {

            @Override
            protected IRepository locateRepository()
            {
                return repository;
            }
        };
        addRepository(repoRef);
        return repoRef;
    }

    /**
     * for use when connecting up MXml to m.xml and b.xml
     */
    public void addRepository(Xml.Repository repoXml) throws DorriRiaException
    {
        if (repoXml.ref != null)
        {
            // Looked up before the anonymous instance is created, so a later replacement of the
            // prototype name does not change what this instance delegates to. A ref to no
            // repository in scope is reported as a problem.
            final RepositoryRef prototype = lookupRepository(repoXml.ref);
            // create instance
            RepositoryRef instance = new RepositoryRef(this, repoXml.name)
            {
                @Override
                protected IRepository locateRepository()
                {
                    return prototype.locateRepository();
                }
            };
            // Attributes given in the Xml take precedence; otherwise the prototype's defaults are
            // used. For example, a ref with no org attribute inherits the prototype's default org.
            instance.setDefaultOrg(ObjectUtil.coalesce(repoXml.org,
                    prototype.getDefaultOrg()));

            instance.setDefaultVersion(ObjectUtil.coalesce(
                    DorriRiaUtil.asVersion(repoXml),
                    prototype.getDefaultVersion()));

            addRepository(instance);
        } else
        {
            // Without ref, the repository is built from type and url; this cast requires the
            // resolver to be an DorriRia.
            IRepository repo = ((DorriRia) resolver).getRepository(repoXml.type,
                    repoXml.url);
            addRepository(repoXml.name, repo, repoXml.org);
        }
    }

    /**
     * Looks up the repository registered under the given source name; the
     * "system" source has no repository and yields null.
     * 
     * @param source
     * @return
     * @throws DorriRiaException
     */
    public RepositoryRef lookupRepository(String source) throws DorriRiaException
    {
        // The system source is not backed by a repository, so callers must accept null for it.
        if ("system".equals(source))
        {
            return null;
        }
        RepositoryRef repo = getRepository(source);
        if (repo == null)
        {
            // Before addParents the context is not yet wired into its scope, so a miss raises an
            // Error rather than a reported problem.
            if (isInited())
                throw DorriRiaException
                        .newProblem("Bad source, no repository defined in scope '"
                                + this
                                + "'"
                                + "for '"
                                + source + "'");
            else
                throw new Error("!" + this + " " + source);
        }
        return repo;
    }

    public EKey newModuleKey(Xml.SelectWithSource select) throws DorriRiaException
    {
        return newElementKey(ElementType.module, select);
    }

    /**
     * Both source and name must be set. Example: a local select with no version inside an element
     * on a tag with a sub-tag gets that tag without the sub part. Inside a branch or trunk element
     * the version stays null and ends up as TRUNK_HEAD.
     */
    public EKey newElementKey(ElementType type, Xml.SelectWithSource select)
            throws DorriRiaException
    {
        String source = select.source;
        String name = select.name;

        if (source == null)
        {
            throw new Error("'source' not set: " + select);
        }
        if (name == null)
        {
            throw new Error("'name' not set: " + select);
        }

        boolean local = "local".equals(select.source);
        String org = select.org;
        Version version = DorriRiaUtil.asVersion(select);

        String universe;
        // element.key is read for every select, so this needs a context with an element; builtin
        // contexts have none.
        EKey ourKey = element.key;

        if (local)
        {
            // A local dependency lives in the same universe as the current element.
            universe = ourKey.universe;
            if (version == null)
            {
                Version ourV = ourKey.version;
                if (ourV.isTag())
                    // tags are required to match
                    // while branches and trunk float
                    if (ourV.hasTagSub())
                        version = ourV.withoutTagSub();
                    else
                        version = ourV;
            }
        } else
        {
            // lookupRepository has already thrown for any unknown source other than system, so a
            // null result here always means the system source.
            RepositoryRef repoRef = lookupRepository(select.source);
            if (repoRef == null)
            {
                if ("system".equals(source))
                {
                    universe = source;
                } else
                    throw DorriRiaException.newProblem("Unknown source: "
                            + source);
            } else
            {
                universe = repoRef.getUniverse();
                if (org == null)
                {
                    org = repoRef.getDefaultOrg();
                }
                if (version == null)
                {
                    version = repoRef.getDefaultVersion();
                }
            }
        }

        // Org falls back from the select to the repository default and then to this element's org.
        // Version falls back from the select to the repository default and then to TRUNK_HEAD.
        if (org == null)
        {
            org = ourKey.org;
        }

        if (version == null)
        {
            version = Version.TRUNK_HEAD;
        }

        return new EKey(type, universe, org, name, version);
    }

    /**
     * The same source and key resolved twice in one context return the same Element without asking
     * the resolver again. A null result is stored but is indistinguishable from a miss, so it is
     * resolved again on the next call.
     */
    public Element resolveElement(String source, EKey dkey)
            throws DorriRiaException
    {
        Pair<String, EKey> key = new Pair<String, EKey>(source, dkey);
        Element r = resolvedElements.get(key);
        if (r == null)
        {
            r = resolveElement_(source, dkey);
            resolvedElements.put(key, r);
        }

        return r;
    }

    private Element resolveLibraryPart(RepositoryRef repoRef, EKey key)
            throws DorriRiaException
    {
        return resolver.resolveLibraryPart(repoRef, key);
    }

    private Element resolveElement_(String source, EKey dkey)
            throws DorriRiaException
    {
        RepositoryRef repoRef = lookupRepository(source);

        // Moving versions (branch, trunk, unspecified) must first be pinned to a revision; fixed
        // versions go directly to the library.
        if (dkey.version.isMoving())
            return resolveMoving(repoRef, dkey);
        else
            return resolveLibraryPart(repoRef, dkey);
    }

    /**
     * called from {@link DorriRiaContext#resolveElement} when the dkey version is
     * moving and therefore is resolved relative to the current element
     * revision. Moving versions are branch and trunk (and also unspecified
     * version)
     * 
     * @param repoRef
     * @param dkey
     * @return
     * @throws DorriRiaException
     */
    private Element resolveMoving(RepositoryRef repoRef, EKey dkey)
            throws DorriRiaException
    {

        // Local is decided by the repository's name, not by the source string passed to
        // resolveElement.
        boolean local = "local".equals(repoRef.name);
        RepositoryContext repoContext = repoRef.getContext();

        // an element outside the workspace resolves against a fixed revision
        if (element != null && !element.isWorkspace())
        {
            String revision;
            if (!local)
            {
                RepositoryContext.Source srepoContext = (RepositoryContext.Source) repoContext;
                revision = srepoContext.expectFixedRevision();
            } else
            {
                // local dependency shares the element's revision
                revision = element.key.version.getRevision();
            }
            // The dependency keeps its branch or trunk but is pinned to the chosen revision before
            // the library lookup.
            Version v2 = dkey.version.withRevision(revision);
            EKey dkey2 = dkey.withVersion(v2);
            return resolveLibraryPart(repoRef, dkey2);
        } else
        {
            // this is a workspace element

            // must be first to avoid trip to library
            Element we = resolver.resolveWorkspaceElement(dkey);
            if (we != null)
            {
                // success
                if (local)
                {
                    return we; // local d controlled by workspace
                }
                // upgrade .revisions to resolved revisions and fix import
                RepositoryContext.Source srepoContext = (RepositoryContext.Source) repoContext;
                // A workspace copy is accepted for a non-local dependency only when the element
                // that declared the repository is itself in the workspace. In that case the
                // repository context's fixed revision is tied to the workspace; otherwise the code
                // falls through to a library revision.
                if (srepoContext.context.element.isWorkspace())
                {
                    srepoContext.setFixedRevisionToWorkspace(this, dkey);
                    return we;
                } else
                {
                    // skip down to revision resolution
                }
            }
            // workspace depondency not found
            // is repo capable of providing head revison
            if (!(repoContext instanceof RepositoryContext.Source))
                throw DorriRiaException
                        .newProblem("No version specified and repository '"
                                + repoRef.name
                                + "' does not support head versions: " + dkey);
            else
            {
                String revision;
                RepositoryContext.Source srepoContext = (RepositoryContext.Source) repoContext;

                if (!local)
                {
                    // Non-local revisions come from the repository context, given this context and
                    // the key.
                    revision = srepoContext.getUpdatedFixedRevision(this, dkey);
                } else
                {
                    if (srepoContext.getRepository() == null)
                        throw DorriRiaException
                                .newProblem("'"
                                        + element.key
                                        + "' not connected to a repository, and cannot resolve local depondency '"
                                        + dkey + "' in the workspace");
                    // A local dependency takes the repository's head revision, so it needs the
                    // element to be connected to a repository.
                    revision = DorriRiaUtil.getHeadRevision(srepoContext.getRepository());
                }
                Version v2 = dkey.version.withRevision(revision);
                EKey dkey2 = dkey.withVersion(v2);
                return resolveLibraryPart(repoRef, dkey2);
            }
        }
    }

    /**
     * For build.xml files
     */
    private File getUpstreamRevisionsFile()
    {
        // An existing upstream.revisions file takes precedence. Otherwise the name is derived from
        // filename() with its suffix replaced by .revisions, so main and build contexts of one
        // element get separate files.
        File metaDir = this.element.getMetaDirectory();
        File old = new File(metaDir, "upstream.revisions");
        if (old.exists())
            return old;

        String filename = FileUtil.removeSuffix(filename())
                + ".revisions";
        return new File(metaDir, filename);
    }

    private Map<String, String> readUpstreamRevisions()
    {
        File f = getUpstreamRevisionsFile();
        // A missing file yields an empty map; read or parse failures are rethrown as an Error.
        if (!f.exists())
            return new HashMap<>();
        try
        {
            return JSONUtil.readMap(new FileReader(f));
        } catch (Exception e)
        {
            throw new Error(e);
        }
    }

    /**
     * Read once on first access and then served from memory until updateUpstreamRevisions replaces
     * it.
     */
    public Map<String, String> getUpstreamRevisions()
    {
        if (upstreamRevisions == null)
        {
            upstreamRevisions = readUpstreamRevisions();
        }
        return upstreamRevisions;
    }

    /**
     * The cache is replaced before writing, so if the write fails the new map is still held in
     * memory and a RuntimeException names the file.
     */
    public void updateUpstreamRevisions(Map<String, String> upstreamRevisions)
    {
        this.upstreamRevisions = upstreamRevisions;
        File f = getUpstreamRevisionsFile();
        try
        {
            JSONUtil.writeObject(new FileWriter(f), upstreamRevisions);
        } catch (Exception e)
        {
            throw new RuntimeException("Unable to write: " + f, e);
        }
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so contexts for the same element and type are equal
        // whatever their resolver, parents or tables hold.
        return ObjectUtil.hashOf(element) + ObjectUtil.hashOf(type);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DorriRiaContext))
            return false;
        DorriRiaContext b = (DorriRiaContext) obj;
        return ObjectUtil.areEqual(element, b.element)
                && ObjectUtil.areEqual(type, b.type);
    }

    public String filename()
    {
        // Every Type constant is covered, so the Error after the switch only guards against a
        // future constant.
        switch (type)
        {
        case main:
            return DorriRiaUtil.elementType2xmlName(element.getType());
        case build:
            return DorriRiaUtil.elementType2buildXmlName(element.getType());
        case builtin:
            return "<builtin>";
        }
        throw new Error("!");
    }

    @Override
    public String toString()
    {
        // Element plus file name, e.g. what lookupRepository puts into its scope messages.
        return element + "," + filename();
    }
}
