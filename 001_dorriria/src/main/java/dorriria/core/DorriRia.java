/*
 * Central engine object: it holds the options, the home, library and workspace directories, and
 * the registries of builders, assemblers and repository providers. The constructor registers
 * lazily resolved repository references in the shared context in a fixed order: built-ins,
 * overrides, then aliases and the derived "dorriria" repository. Elements are resolved either from
 * a workspace project directory, with the key remapped to a working key, or from the library,
 * where metadata is fetched through a repository. Both kinds are cached per key. Repository
 * provider plugins missing from the registry are installed on demand and kept for later calls.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.log.ISwitch;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.DerivedRepository;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.Logger;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DorriRia implements IEBuild, ElementResolver
{
    public static final Logger ROOT_LOGGER = Logger.newRootLogger();

    /** the home directory, holding the library and the credentials */
    private final File home;

    public final DorriRiaContext context;

    public final Logger logger;
    public final Logger logger_verbose;
    public final Options options;
    private final boolean inferWorkingCopies;
    public final List<File> workspaceDirs;

    private final File libraryDir;

    public final ClassLoader apiClassLoader;

    /**
     * Clone is shallow: copies share the same workspace and override lists.
     */
    public static class Options implements Cloneable
    {
        public boolean noSkipping = false;
        public boolean verbose = false;
        public boolean debug = false;
        public File home = new File("../_dorriria");
        /**
         * The constructor replaces the entries of this list with canonical files in place, so the
         * list held here changes too.
         */
        public List<File> workspaces = CollectionUtil.newList(new File(".."));
        public List<String> overrideRepositories = CollectionUtil.EMPTY_LIST;

        public Object clone() {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException xc) {
                // Cannot happen, since the class implements Cloneable.
                throw new Error(xc);
            }
        }
    }

    /**
     * Caches of resolved elements; library entries are keyed by library key, workspace entries by
     * the key before remapping.
     */
    private final Map<EKey, Element> libraryParts = new HashMap<EKey, Element>();
    private final Map<EKey, Element> workspaceParts = new HashMap<EKey, Element>();
    /**
     * Filled by newWorkspaceElement: requested key to the working key of the matching workspace
     * project.
     */
    private final Map<EKey,EKey> workspaceMapping = new HashMap<EKey,EKey>();

    private final Map<EKey,AbstractAssembler> assemblers = new HashMap<EKey,AbstractAssembler>();
    private final Map<EKey,BuilderPrototype> builders = new HashMap<EKey,BuilderPrototype>();
    private final Map<String,AbstractRepositoryProvider> providers = new HashMap<String,AbstractRepositoryProvider>();

    /**
     * Null until getWorkspaceWorkingCopy finds a working copy for the home directory.
     */
    private /* init by method */ AbstractWorkingCopy workspaceWorkingCopy;

    // ------------------------------------------------------------
    // builtin repositories

    final List<String> builtinRepos = CollectionUtil.newList(
        "public      |http |http://repo.example/download/0.7/",
        "maven-public|maven|named://maven-public",
        "ivy-roundup |ivy  |named://ivy-roundup" );

    // ------------------------------------------------------------
    // Constructors

    /**
     * Creates an instance with a new root logger
     * that infers working copies.
     */
    public DorriRia(ClassLoader apiClassLoader, Options options)
    {
        this(apiClassLoader, options, Logger.newRootLogger(), true);
    }


    public DorriRia(ClassLoader apiClassLoader, Options options, Logger logger, boolean inferWorkingCopies)
    {
        this.apiClassLoader = apiClassLoader;

        this.home = options.home;
        this.options = options;

        this.logger = logger;
        this.logger_verbose = logger.newSubLogger(new ISwitch(){
            @Override
            public boolean isOn()
            {
                // Reads options.verbose whenever the switch is asked, so later changes to the
                // options turn verbose logging on or off.
                return options.verbose;
            }
        });
        this.inferWorkingCopies = inferWorkingCopies;
        this.workspaceDirs = options.workspaces;
        // Canonical paths are needed for the plain string prefix checks in isInside,
        // getPathInWorkspace and formatAsDisplayPath.
        for (int i = 0; i < workspaceDirs.size(); ++i) {
            workspaceDirs.set(i, FileUtil.canonicalFile(workspaceDirs.get(i)));
        }

        this.libraryDir = FileUtil.canonicalFile(getFile("library"));

        this.context = new DorriRiaContext(this);

        // ------------------------------------------------------------
        // built-in repository providers


        providers.put("http", new HttpRepositoryProvider());
        // Built-ins go first, then overrides; the aliases below look up "maven-public" and
        // "ivy-roundup" in the context when they are created, so they must come after these calls.
        addRepos(builtinRepos);

        // ------------------------------------------------------------
        // overridden repositories

        addRepos(options.overrideRepositories);

        // ------------------------------------------------------------
        // open repositories
        // add ibiblio and ivyroundup as aliases


        context.addRepository(newAliasRepositoryRef("ibiblio", "maven-public"));
        context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
        context.addRepository( new RepositoryRef(context, "dorriria", null) {

            /** memory cache */
            private IRepository dorririaRepo = null;

            @Override
            public IRepository locateRepository()
            {
                // The derived repository is made on first use, so the "public" repository is only
                // reached when something asks for "dorriria".
                if (dorririaRepo == null) {
                    // Made on first use and kept in the field, so the "public" repository is only
                    // located when "dorriria" is first needed. Its result must be an
                    // AbstractReleaseRepository for the cast to succeed.
                    dorririaRepo = new DerivedRepository(
                            (AbstractReleaseRepository)
                            context.getRepository("public").locateRepository() )
                    {
                        @Override
                        protected IElementKey check(IElementKey key) throws RepositoryPluginException
                        {
                            // Only keys with org "dorriria" are accepted; any other key fails with a
                            // RepositoryPluginException.
                            if (! "dorriria".equals(key.getOrg()))
                            {
                                throw new RepositoryPluginException("org must be 'dorriria', got '" + key.getOrg() + "'");
                            }
                            return key;
                        }
                    };
                }
                return dorririaRepo;
            }

            @Override
            public String getDefaultOrg()
            {
                return "dorriria";
            }
        });
    }

    // ------------------------------------------------------------
    // DorriRia

    public File getFile(String name)
    {
        return new File(home, name);
    }

    private void addRepos(List<String> repos)
    {
        for (String value : repos)
        {
            // The limit of 3 keeps any "|" inside the URL part. Example: "a | b | c|d" gives name
            // "a", type "b" and URL "c|d" after trimming, which also strips the padding of the
            // built-in entries.
            String[] parts = value.split("\\|", 3);
            // A wrongly formed entry stops construction with an Error, not a checked exception.
            if (parts.length != 3) throw new Error("Expected repos to be specified <name>|<type>|<url");
            final String name = parts[0].trim();
            final String type = parts[1].trim();
            final String url = parts[2].trim();
            context.addRepository(newLazyRepositoryRef(name, type, url));
        }
    }

    /** Since repository construction can cause downloading repo plugins
     * we use RepositoryRef's, wrapping a locateRepository call.
     */

    private RepositoryRef newLazyRepositoryRef(final String name, final String type, final String uri)
    {
        // Nothing is installed or contacted here; the provider plugin is fetched, or installed,
        // only when locateRepository is called.
        return new RepositoryRef(context, name, null)
        {
            @Override
            public IRepository locateRepository()
            {
                try {
                    return DorriRia.this.getRepository(type, uri);
                }
                catch (DorriRiaException e) {
                    // locateRepository declares no checked exception, so failures are rethrown as
                    // an Error.
                    throw new Error(e);
                }
            }
        };
    }

    /**
     * A local alias, hiding the name of the original repository
     * but still referring to that repository's result.
     */
    private RepositoryRef newAliasRepositoryRef(String name, String aliasedName)
    {
        // The target reference is fetched now, so it must already be registered; the target
        // repository itself is located only when the alias is located.
        final RepositoryRef aliased = context.getRepository(aliasedName);
        return new RepositoryRef(context, name, null)
        {
            @Override
            public IRepository locateRepository()
            {
                return aliased.locateRepository();
            }
        };
    }

    public Collection<Element> getResolvedLibraryElements() {
        return libraryParts.values();
    }

    /** {@inheritDoc} */
    public void log(String msg) {
        logger.log(msg);
    }

    /**
     * @return the path of the file relative to the first workspace containing it,
     * or null if it is in no workspace
     */
    public String getPathInWorkspace(File f)
    {
        f = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        for (int i = 0; i < workspaceDirs.size(); ++i) {
            String wpath = workspaceDirs.get(i).getPath();
            // The result begins with the separator, e.g. "/proj/a".
            if (isInside(fpath, wpath)) return fpath.substring(wpath.length());
        }
        return null;
    }

    /**
     * Shortens the path with a [library] or [workspace] prefix where possible.
     */
    public String formatAsDisplayPath(File f)
    {
        f = FileUtil.canonicalFile(f);
        String fpath = f.getPath();
        if (isInside(fpath, libraryDir.getPath())) {
            // The library is checked before workspaces. Example: with library "/h/library", the
            // file "/h/library/u/x" is shown as "[library]/u/x".
            return "[library]" + fpath.substring(libraryDir.getPath().length());
        }
        for (int i = 0; i < workspaceDirs.size(); ++i) {
            String path = workspaceDirs.get(i).getPath();
            // The first workspace is shown as "[workspace]", the second as "[workspace1]", and so
            // on.
            String name = "[workspace" + (i == 0 ? "" : i + "") + "]";
            if (isInside(fpath, path)) return name + fpath.substring(path.length());
        }
        return fpath;
    }

    /**
     * True for dir itself and for paths under it, not for a sibling whose name begins with its;
     * a root dir such as "/" already ends with the separator.
     */
    private static boolean isInside(String fpath, String dir) {
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
        // Example: dir "/w/a" matches "/w/a" and "/w/a/b", but not "/w/ab", because "/w/ab/" does
        // not start with "/w/a/".
        return (fpath + File.separator).startsWith(prefix);
    }

    /** {@inheritDoc} */
    public boolean isVerbose() { return options.verbose; }

    /** {@inheritDoc} */
    public boolean isDEBUG() { return options.debug; }

    public File getLibraryDirectory() {
        return libraryDir;
    }

    public File getUniverseDirectory(String universe)
    {
        return new File(libraryDir, universe);
    }

    /**
     * @param path . relative credentials file path, e.g.
     * repo.example/upload.properties
     */
    public File getCredentialsFile(String path){
        // Resolved under the home directory, e.g. home/credentials/<path>.
        return getFile("credentials/" + path);
    }

    /**
     * Both overloads replace any earlier entry for the same key; builders and assemblers live in
     * separate maps, so one key can have both.
     */
    public void registerBuilder(EKey key, BuilderPrototype builder)
    {
        builders.put(key, builder);
    }

    public void registerBuilder(EKey key, AbstractAssembler assembler)
    {
        assemblers.put(key, assembler);
    }

    public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin)
    {
        providers.put(type, plugin);
    }

    // ------------------------------------------------------------
    // builder installation

    public BuilderPrototype expectBuilder(EKey key)
    throws DorriRiaException
    {
        BuilderPrototype builder = builders.get(key);
        if (builder == null) throw DorriRiaException.newProblem("Unknown builder: " + key);
        return builder;
    }

    public AbstractAssembler expectAssembler(EKey key)
    throws DorriRiaException
    {
        AbstractAssembler assembler = assemblers.get(key);
        if (assembler == null) throw DorriRiaException.newProblem("Unknown assembler: " + key);
        return assembler;
    }

    // ------------------------------------------------------------
    // project types

    private Element newPart(DorriRiaMode mode, ElementNature nature, File projectDir, EKey key)
    throws DorriRiaException
    {
        // The context is active only while the element is created and its declaration parsed; the
        // finally block ends it even when creation fails.
        DorriRiaContext.start(context);
        try {
            return newElement(mode, projectDir, key, nature);
        }
        finally {
            DorriRiaContext.end();
        }
    }

    private Element newElement(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature)
    throws DorriRiaException
    {
        Element element = newElement_(mode, projectDir, key, nature);
        // The declaration file is read from the element's meta directory, and its name comes from
        // the element type. It is attached only after the element object exists.
        Xml.DorriRiaElement declaration = (Xml.DorriRiaElement) DorriRiaUtil.parseXml(this,
                new File( element.getMetaDirectory(),
                    DorriRiaUtil.elementType2xmlName(key.type)));
        element.initDeclaration(declaration);
        return element;
    }

    private Element newElement_(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature)
    throws DorriRiaException
    {
        switch (key.type)
        {
        case component: return new Component(mode, projectDir, this, key, nature);
        case module: return new Module(mode, projectDir, this, key, nature);
        // Only component and module types can be built; any other type ends in an Error.
        default:
            throw new Error("!");
        }
    }

    public EKey remapKey(EKey key)
    {
        // Returns the working key only after newWorkspaceElement has mapped this key; otherwise
        // the key comes back unchanged.
        EKey wkey = workspaceMapping.get(key);
        if (wkey != null) return wkey;
        else return key;
    }

    /**
     * Gets the project directory of that name in the first workspace
     * containing one, or null if there is none.
     */
    public File getProjectInWorkspace(String projectName)
    {
        for(File ws : workspaceDirs)
        {
            // Workspaces are tried in list order, so an earlier workspace hides a same-named
            // project in a later one.
            File projectDir = new File(ws, projectName);
            if (projectDir.isDirectory()) return projectDir;
        }
        return null;
    }

    public Element newWorkspaceElement(EKey key)
    throws DorriRiaException
    {
        String projectName = key.getDefaultWorkspaceName();
        File projectDir = getProjectInWorkspace(projectName);
        if (projectDir != null)
        {
            EKey wkey = EKey.newWorkingKey(key.type, projectDir);
            // The mapping is recorded before the element is created, so remapKey already returns
            // the working key while newPart runs.
            workspaceMapping.put(key, wkey);
            return newPart(DorriRiaMode.workspace, ElementNature.source, projectDir, wkey);
        }
        return null;
    }

    /**
     * Checks whether a project directory for the key exists in a workspace,
     * without creating an element.
     *
     * @see {@link #newWorkspaceElement(EKey)} for element creation
     */
    public boolean hasWorkspaceElement(EKey key)
    {
        String projectName = key.getDefaultWorkspaceName();
        File projectDir = getProjectInWorkspace(projectName);
        // getProjectInWorkspace already returns only existing directories, so any non-null result
        // counts.
        return projectDir != null && projectDir.exists();
    }


    /**
     * Maps an EKey target to a workspace EKey (if exists), then
     * resolves that to a element and loads the repository and the workingCopy.
     *
     * @see newWorkspaceElement(EKey)
     */
    public Element resolveWorkspaceElement(EKey key)
    throws DorriRiaException
    {
        Element element = workspaceParts.get(key);
        // A key with no workspace project is not cached, so each call searches the workspaces
        // again.
        if (element == null) {
            element = newWorkspaceElement(key);
            if (element != null) {
                AbstractWorkingCopy wc = inferWorkingCopy(element.javaFile());
                // Without an inferred working copy, the element gets a null repository instead of
                // keeping one.
                if (wc != null) {
                    element.setRepository(wc.getRepository());
                    element.setWorkingCopy(wc);
                }
                else {
                    element.setRepository(null);
                }
                workspaceParts.put(key, element);
            }
        }
        return element;
    }

    public Element resolveLibraryPart(RepositoryRef repoRef, EKey key)
    throws DorriRiaException
    {
        // Workspace revisions belong to resolveWorkspaceElement; library parts must have a
        // concrete revision.
        assert ! "workspace".equals(key.version.getRevision());
        Element element = libraryParts.get(key);
        if (element == null)
        {
            String universe = key.universe;

            File universeDir = new File(getLibraryDirectory(), universe);
            File dir4version = key.getSubDirectory(universeDir);

            RepositoryContext repoContext = repoRef.getContext();
            // Metadata is fetched into library/<universe>/<version subdirectory> before the nature
            // and type are read from that directory.
            repoContext.fetchMeta(key, dir4version);
            ElementNature nature = repoContext.determineNature(key, dir4version);

            if (key.type == null)
            {
                // infer type from loaded directory
                ElementType type = DorriRiaUtil.determineElementType(dir4version);
                // The key gains its type here, and the element is cached under this typed key.
                key = key.withType(type);
            }

                element = newPart(DorriRiaMode.library, nature, dir4version, key);

            element.setRepository(repoContext.repo);
            libraryParts.put(key, element);
        }

        return element;
    }

    public AbstractRepositoryProvider expectProviderPlugin(String repoType)
    throws DorriRiaException
    {
        AbstractRepositoryProvider plugin = providers.get(repoType);
        if (plugin == null) {
            // A repository type not yet known is installed once and kept, so later calls reuse the
            // same plugin.
            plugin = InstallRepoProvider.install(this, repoType);
            providers.put(repoType, plugin);
        }
        return plugin;
    }

    /**
     * Determine the repository type based on directory contents.
     * Currently, a repo type of "svn" is the only thing that
     * can be returned.
     *
     * @param dir
     */
    public String inferRepositoryType(File dir)
    {
        if (new File(dir, ".svn").isDirectory()) {
            return "svn";
        }
        else {
            return null;
        }
    }

    /**
     * Retrieves the Working Copy plugin for a directory
     *
     * @param dir the directory to inspect
     */
    public AbstractWorkingCopy inferWorkingCopy(File dir)
    throws DorriRiaException
    {
        try {
            // Returns null when inference is switched off in the constructor, or when the
            // directory has no ".svn" subdirectory.
            if (! inferWorkingCopies) return null;
            String type = inferRepositoryType(dir);
            if (type == null) return null;
            // inferRepositoryType can return only "svn" or null, so the svn provider is the only
            // one asked here.
            AbstractRepositoryProvider prov = expectProviderPlugin("svn");
            return prov.getWorkingCopy(dir);
        }
        catch (RepositoryPluginException e) {
            throw DorriRiaException.wrapPluginException(
                    "Could not infer source control for dir '" + formatAsDisplayPath(dir) + "'", e);
        }
    }

    public IRepository getRepository(String repositoryType, String repositoryUrl)
    throws DorriRiaException
    {
        // Asking for the provider may install it; only plugin failures from creating the
        // repository are wrapped below.
        AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
        try
        {
            return prov.getRepository(repositoryUrl);
        } catch (RepositoryPluginException e)
        {
            throw DorriRiaException.wrapPluginException("Could not creat repository '" + repositoryUrl + "'", e);
        }
    }

    public AbstractWorkingCopy getWorkspaceWorkingCopy()
    throws DorriRiaException
    {
        if (workspaceWorkingCopy == null) {
            // A null result is not kept, so when home has no working copy the inference runs again
            // on each call.
            workspaceWorkingCopy = inferWorkingCopy(home);
        }
        return workspaceWorkingCopy;
    }
}
