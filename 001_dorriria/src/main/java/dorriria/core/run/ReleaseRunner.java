/*
 * Releases selected library elements. run reads options from the arguments and an optional XML
 * options file, verifies them and builds a runner, which turns the selects into Select keys and
 * then executes. go registers a lazily located "local" repository, resolves each selected key to a
 * configured element with head pinned to a concrete revision, and runs a release build plan with
 * either the build-release or the fetch-source task. It then either copies release files and
 * metadata into the output library and component files into the output directory, or zips a source
 * tree.
 */
package dorriria.core.run;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.BuildPlan;
import dorriria.core.CElement;
import dorriria.core.Component;
import dorriria.core.ComponentRelease;
import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaRunner;
import dorriria.core.Element;
import dorriria.core.Release;
import dorriria.core.ReleaseBuildPlan;
import dorriria.core.RepositoryRef;
import dorriria.core.impl.CEKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Select;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsBuilder;
import dorriria.options.OptionsUtil;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.util.ZipUtil;
import dorriria.xml.OptionsXml;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Release elements.
 */
public class ReleaseRunner extends DorriRiaRunner {

    /**
     * A "?" argument only prints the option descriptions. Otherwise command-line values are merged
     * first and options-file values after them, and verify is called only once every error,
     * including a missing home directory, has been recorded.
     */
    public static void run(ClassLoader apiClassLoader, String[] args) throws Exception {

        if (OptionsUtil.isPrintOptions(args)) {

            System.err.println(OptionsUtil.formatOptions(Options.class));

        } else {

            System.err.println("Pass argument ? to print out options");

            Options optionsObj = new Options();

            OptionsBuilder optionsBuilder = new OptionsBuilder(optionsObj);

            Map<String, String> optionsMap = OptionsUtil.read(args);
            optionsBuilder.merge(optionsMap);

            OptionsXml.DorriRiaReleaseOptions fileOptions = null;
            if (optionsObj.optionsFile != null) {

                fileOptions = OptionsXml.deserialize(optionsObj.optionsFile);
                optionsBuilder.merge(fileOptions.options);
            }

            /* sanity check */
            if (!optionsObj.home.exists()) {

                // Recorded rather than thrown, so verify reports it together with any other option
                // errors.
                optionsBuilder.addError("_dorriria directory does not exist: " + optionsObj.home);
            }

            optionsBuilder.verify();

            ReleaseRunner doRelease = new ReleaseRunner(apiClassLoader, optionsObj);
            // Option values are logged before the selects are interpreted, so they appear even
            // when interpretOptions then fails with "No element selected".
            doRelease.formatOptionValues(optionsBuilder.getSetOptions());

            doRelease.interpretOptions(fileOptions);
            doRelease.run();
        }

    }

    @DisplayOrder({ "org", "name", "branch", "revision", "tag", "confs", "", "output-library", "output-directory" })
    public static class Options extends DorriRia.Options {

        // XML file deserialized by OptionsXml. Its repositories are registered in the release
        // context, and its nested selects replace the single command-line selection.
        public File optionsFile;

        /**
         * Element type to select
         */
        public ElementType elementType;

        /**
         * Organisation to select
         */
        public String org;

        /**
         * Name to select
         */
        public String name;

        /**
         * Branch to select
         */
        public String branch;

        /**
         * Revision to select
         */
        public String revision;

        /**
         * Tag to select
         */
        public String tag;

        /**
         * Configuration(s)
         */
        public String confs;

        /**
         * If true, tasks will fetch sources only.
         */
        public boolean source;

        /**
         * Directory to create jar libraries directory
         */
        public File outputLibrary;

        /**
         * Only applies to components - Directory to create jar file
         */
        public File outputDirectory;

        boolean hasTag() {
            return !StringUtil.isEmptyString(tag);
        }
    }

    /**
     * Filled by addKeys during interpretOptions. go resolves each entry to one top element, in
     * this order.
     */
    public final List<Select> selected = new ArrayList<>();
    /**
     * Read by the copy steps. The LinkedHashSet keeps insertion order and drops duplicate
     * elements. A source release accepts exactly one entry.
     */
    public final Set<CElement> releases = new LinkedHashSet<>();
    public final Options options;
    /**
     * Child context whose parent is the main dorriria context. Repositories added for the release
     * are registered here.
     */
    public final DorriRiaContext releaseContext;

    public ReleaseRunner(ClassLoader apiClassLoader, Options options) {
        super(apiClassLoader, options);
        this.options = options;

        releaseContext = new DorriRiaContext(dorriria);
        releaseContext.addParents(dorriria.context);
    }

    /**
     * Runs inside releaseContext so that repository registration and select keys use it, and ends
     * the context in finally even when no element is selected.
     */
    private void interpretOptions(OptionsXml.DorriRiaReleaseOptions fileOptions) throws DorriRiaException {

        DorriRiaContext.start(releaseContext);
        try {
            // Without an options file, this empty list makes addKeys treat the command-line
            // prototype as the only leaf.
            List<OptionsXml.Select> selects = CollectionUtil.EMPTY_LIST;
            if (fileOptions != null) {
                addRepos(fileOptions.repositories);
                selects = fileOptions.selects;
            }

            addKeys(selects, getSelect(options));

            if (selected.size() == 0) {

                throw DorriRiaException.newProblem("No element selected - set org,name ... etc. or  <select/> in options file ");
            }

        } finally {
            DorriRiaContext.end();
        }
    }

    private void addRepos(List<Xml.Repository> repos) throws DorriRiaException {

        // The workspace's own repository is registered as "workspace" before the file's
        // repositories, and only when an options file is given.
        releaseContext.addRepository("workspace", dorriria.getWorkspaceWorkingCopy().getRepository(), null);

        for (Xml.Repository r : repos) {

            releaseContext.addRepository(r);
        }
    }

    private OptionsXml.Select getSelect(Options options) throws DorriRiaException {

        OptionsXml.Select r = new OptionsXml.Select();
        r.elementType = options.elementType;
        r.org = options.org;
        r.name = options.name;
        r.tag = options.tag;
        r.branch = options.branch;
        r.revision = options.revision;
        r.confs = options.confs;
        return r;
    }

    /**
     * Walks the nested select tree; each select is merged onto the inherited prototype and only
     * leaves, selects with no sub-selects, produce a key. With no file selects the command-line
     * options become the single leaf, if they name an element.
     */
    private void addKeys(List<OptionsXml.Select> selects, OptionsXml.Select prototype) throws DorriRiaException {

        if (selects.size() == 0) {

            // leaf; one that names no element selects nothing
            if (prototype.name == null) return;
            // A leaf that gives no branch, revision or tag falls back to TRUNK_HEAD, which
            // resolveTop later pins to the head revision.
            Version version = DorriRiaUtil.asVersion(prototype, Version.TRUNK_HEAD);
            EKey ekey = new EKey(prototype.elementType, EKey.UNIVERSE_PROJECT, prototype.org, prototype.name, version);
            CEKey cekey = new CEKey(ekey, prototype.confs);
            selected.add(new Select(prototype.source, cekey));

        } else {

            for (OptionsXml.Select selDef : selects) {

                // Recursion is depth-first, so selected keeps the document order of the leaves.
                OptionsXml.Select prototype2 = prototype.clone(selDef);
                addKeys(selDef.subSelects, prototype2);
            }
        }
    }

    /**
     * Logs only the relevant options. noSkipping, verbose and debug appear only when true, home
     * appears only in debug mode, and any other option appears only if it was explicitly set.
     */
    private void formatOptionValues(final Set<String> set) {
        log("////////////////////////////////////////////////////////////");
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {

            public boolean accept(String f) {

                Object v = OptionsUtil.getValue(options, f);

                if ("noSkipping".equals(f) || "verbose".equals(f) || "debug".equals(f))
                    return v == Boolean.TRUE;

                if ("home".equals(f))
                    return options.debug;

                return set.contains(f);
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");
    }

    @Override
    public void go() throws Exception {

        // "local" is resolved lazily from [workspace]/_dorriria; the checked exception is rethrown
        // as an Error because locateRepository cannot throw it.
        releaseContext.addRepository(new RepositoryRef(releaseContext, "local") {

            @Override
            protected IRepository locateRepository() {
                try {
                    // [workspace]/_dorriria
                    return useRepo(ReleaseRunner.this.logger, ReleaseRunner.this.dorriria.getWorkspaceWorkingCopy(), "_dorriria");
                } catch (DorriRiaException e) {
                    throw new Error(e);
                }
            }
        });

        // ////////////////////////////////////////////////////////////////
        // resolve top
        // ////////////////////////////////////////////////////////////////

        List<CElement> top = new ArrayList<CElement>(selected.size());

        // resolveTop runs with releaseContext started, so repositories guessed here are registered
        // in the release context.
        for (Select select : selected) {

            top.add(resolveTop(select));
        }
        // ////////////////////////////////////////////////////////////////
        // plan & run build
        // ////////////////////////////////////////////////////////////////
        BuildPlan plan = new ReleaseBuildPlan(this, top);

        // The same source flag later chooses between copySource and copyReleases.
        if (options.source)
            go(plan, Task.fetch_source);
        else
            go(plan, Task.build_release);

        // ////////////////////////////////////////////////////////////////
        // copy releases
        // ////////////////////////////////////////////////////////////////

        if (options.source) {
            // copySource names its output from the releases set, which must hold exactly one
            // element, so every call targets the same directory and archive.
            for (CElement ce : top) {
                copySource(ce.element.key);
            }
        } else {
            copyReleases();
        }
    }

    /**
     * With no named source, the repository is guessed from the workspace. An empty org takes the
     * repository's default org. A head version is replaced by the source repository's current head
     * revision on the same branch, so trunk head becomes newRevision("trunk", r) for the reported
     * revision r.
     */
    private Element resolveTop(String source, EKey key) throws Exception {
        DorriRiaContext.start(releaseContext);
        try {

            RepositoryRef repoRef;

            if (null == source) {

                repoRef = guessInitialSourceRepository(key);
            } else {

                repoRef = releaseContext.lookupRepository(source);
            }

            if (StringUtil.isEmptyString(key.org) && repoRef != null) {

                key = key.withOrg(repoRef.expectDefaultOrg());
            }

            Version v = key.version;
            if (v.isHead()) {

                AbstractSourceRepository srepo = repoRef.getContext().expectSourceRepo(key);

                String revision = DorriRiaUtil.getHeadRevision(srepo);

                logger.log("");
                logger.log("head -> " + revision);
                logger.log("");

                v = Version.newRevision(v.getBranch(), revision);
                key = key.withVersion(v);
            }

            return dorriria.resolveLibraryPart(repoRef, key);

        } finally {
            DorriRiaContext.end();
        }
    }

    /**
     * Resolves the element, then picks the part for the configuration set given in the select.
     */
    private CElement resolveTop(Select select) throws Exception {

        Element el = resolveTop(select.source, select.key.ekey);

        return el.getCPart(select.key.conf);
    }

    /**
     * Looks up the workspace project by its directory name and infers its working copy.
     */
    private IRepository useRepo(ILogger logger, String path) throws DorriRiaException {

        AbstractWorkingCopy wc = dorriria.inferWorkingCopy(//
                dorriria.getProjectInWorkspace(path));

        return useRepo(logger, wc, path);
    }

    /**
     * Returns null when the project has no working copy. guessInitialSourceRepository then falls
     * back to "local".
     */
    private IRepository useRepo(ILogger logger, AbstractWorkingCopy wc, String path) throws DorriRiaException {
        if (wc != null) {

            IRepository r = wc.getRepository();

            logger.log("... using location " + "[workspace]/" + path + " to locate repository");
            logger.log("Repository: " + r);

            return r;
        } else {

            logger.log("[workspace]/" + path + " exists, but not linked to a repository");
        }
        return null;
    }

    /**
     * Caches refs by repository URI, so several elements from the same repository reuse one
     * registered RepositoryRef instead of adding it again.
     */
    private Map<String, RepositoryRef> projectRepos = new HashMap<String, RepositoryRef>();

    /**
     * The first library element is part of an dorriria on the repository. Guess it.
     * @throws Exception
     */
    private RepositoryRef guessInitialSourceRepository(EKey key) throws Exception {
        // An element found in the workspace uses its project's repository, or "local" when that
        // project is not linked. Any other element also falls back to "local".
        ILogger logger = dorriria.logger.newSubLogger("Guess initial repository");

        logger.log("No repository supplied, attempting to guess repository");
        logger.log("");

        // workspace
        Element element = dorriria.resolveWorkspaceElement(key);

        if (element != null) {

            IRepository r = useRepo(logger, element.javaFile().getName());
            if (r == null) return releaseContext.getRepository("local");

            String uri = r.getUri();

            RepositoryRef ref = projectRepos.get(uri);
            if (ref == null) {
                ref = releaseContext.addRepository(uri, r, null);
                projectRepos.put(uri, ref);
            }

            return ref;
        }

        logger.log("... " + key + " not in workspace");

        /* return top-level "local" repository */
        return releaseContext.getRepository("local");
    }

    /**
     * Throws an Error unless exactly one element was released. A component supplies its own source
     * file name, and any other element uses its full name and version.
     */
    private String sourceReleaseName() {
        if (releases.size() != 1)
            throw new Error("Multiple released elements for source release not supported");

        Element p = releases.iterator().next().element;
        if (p instanceof Component)
            return ((Component) p).releaseSourceFileName();
        return p.key.fullnameAndVersion();
    }

    void copySource(EKey key) throws Exception {

        String sourceReleaseName = sourceReleaseName();

        // releaseDir is a staging tree under outputDirectory. It is zipped to "<name>-source.zip"
        // next to itself and then deleted.
        File archive, releaseDir = new File(options.outputDirectory, sourceReleaseName);

        {
            log("");
            log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseDir));

            // Copies every resolved library element's meta directory, plus the project directory
            // for source elements, under _dorriria/library/dorriria, together with the seed files
            // needed to rebuild.
            File library = new File(releaseDir, "_dorriria/library/dorriria");
            File seed = new File(releaseDir, "_dorriria/seed");

            library.mkdirs();
            seed.mkdirs();

            // Elements without a meta directory are skipped entirely. Source elements also get
            // their whole project directory copied beside the meta files.
            for (Element e : dorriria.getResolvedLibraryElements()) {

                if (e.hasMetaDirectory()) {/* meta-dir */

                    File releasePartDir = e.key.getSubDirectory(library);

                    releasePartDir.mkdirs();

                    File builtMeta = e.getMetaDirectory();

                    FileUtil.copyToDir(builtMeta, releasePartDir);

                    if (e.isSource()) {

                        File builtSource = e.getProjectDirectory();

                        FileUtil.copyToDir(builtSource, releasePartDir);
                    }
                }
            }

            // The seed version and build.xml files are copied under _dorriria/seed alongside the
            // library tree.
            FileUtil.copyToDir(dorriria.getFile("seed/version"), seed);
            FileUtil.copyToDir(dorriria.getFile("seed/build.xml"), seed);
        }
        {
            archive = new File(options.outputDirectory, sourceReleaseName + "-source.zip");
            log("Archiving library as: " + dorriria.formatAsDisplayPath(archive));

            ZipUtil.zipDirectoryIncludeName(archive, releaseDir);

            FileUtil.deleteDir(releaseDir);
        }
    }

    /**
     * Logs each copied file before copying it.
     */
    private void copyToReleaseLib(File f, File toDir) throws IOException {
        log("  <-" + dorriria.formatAsDisplayPath(f));
        FileUtil.copyToDir(f, toDir);
    }

    /**
     * Lays out "<library>/<key subdirectory>/release" with the release file and a sibling "meta"
     * holding the element-type XML file, plus build-plugin.xml only when the build produced one.
     */
    private void copyToReleaseLib(File releaseLib, CElement cElement) throws IOException {

        Element builtPart = cElement.element;
        Release builtRelease = cElement.release;
        File builtMeta = new File(builtPart.getMetaDirectory(), //
                DorriRiaUtil.elementType2xmlName(builtPart.getType()));
        File builtPlugin = new File(builtPart.getMetaDirectory(), //
                "build-plugin.xml");

        File releasePartDir = builtPart.key.getSubDirectory(releaseLib);
        File releaseReleaseDir = new File(releasePartDir, "release");
        File releaseMetaDir = new File(releasePartDir, "meta");

        releaseReleaseDir.mkdirs();
        releaseMetaDir.mkdirs();

        copyToReleaseLib(builtRelease.getFile(), releaseReleaseDir);
        copyToReleaseLib(builtMeta, releaseMetaDir);
        if (builtPlugin.exists()) {
            copyToReleaseLib(builtPlugin, releaseMetaDir);
        }
    }

    /**
     * Each target is optional and skipped when its option is null. Every released element goes to
     * the library, but only components are copied to the output directory, where their release is
     * cast to ComponentRelease.
     */
    void copyReleases() throws Exception {

        File releaseLib = options.outputLibrary;
        if (releaseLib != null) {
            log("");
            log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseLib));
            for (CElement r : releases) {

                copyToReleaseLib(releaseLib, r);
            }
        }

        File releaseDir = options.outputDirectory;
        if (releaseDir != null) {
            releaseDir.mkdirs();
            log("");
            log("Copying released components to " + dorriria.formatAsDisplayPath(releaseDir));
            for (CElement r : releases) {

                if (r.element instanceof Component) {
                    ComponentRelease release = (ComponentRelease) r.release;
                    log("  <-" + dorriria.formatAsDisplayPath(release.getFile()));
                    FileUtil.copyToDir(release.getFile(), releaseDir);
                }
            }
        }

    }
}
