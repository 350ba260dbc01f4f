package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for build elements of one key; holds the directory layout under the element's root, a cache
 * of configured parts keyed by resolved configuration, and a project helper for source elements
 * only.
 */
public abstract class Element<D extends Xml.DorriRiaElement> {
    public final ElementResolver resolver;
    public final DorriRiaMode mode;
    public final DorriRiaContext context;
    private IRepository repository = null;

    private AbstractWorkingCopy workingCopy = null;
    
    public final EKey key;
    private final File metaDir;
    private D declaration;
    public final ElementNature nature;

    private final File file;
    private final File buildDir;
    private final File releaseDir;
    private final File projectDir;
    private ProjectHelper projectHelper;
    private EclipseProject eclipseProject;
    private Map<ConfSet, CElement> configurations = new HashMap<ConfSet, CElement>();
    private Long lastModified=null;

    public abstract CElement newCPart(ConfSet conf, ConfSet confSelected);

    public abstract ProjectHelper newProjectHelper() throws DorriRiaException;

    /**
     * The root directory is canonicalised first because every other directory is derived from it
     * through getFile; in library mode the project lives in a "project" subdirectory, otherwise at
     * the root itself.
     */
    public Element(DorriRiaMode mode, File directory, ElementResolver resolver, EKey key, ElementNature nature) throws DorriRiaException {
        assert (key.universe != null);
        this.file=FileUtil.canonicalFile(directory);
        this.mode = mode;
        this.resolver = resolver;
        this.context = new DorriRiaContext(this, DorriRiaContext.Type.main);
        this.key = key;
        this.metaDir = FileUtil.canonicalFile(getFile("meta"));
        this.projectDir = FileUtil.canonicalFile(getFile((mode== DorriRiaMode.library) ? "project":"."));
        this.buildDir = FileUtil.canonicalFile(getFile("build"));
        this.releaseDir = FileUtil.canonicalFile(getFile("release"));

        this.nature = nature;
        // Must follow the assignment of nature, since isSource reads it; a non-source element
        // keeps a null project helper.
        if (isSource()) {
            projectHelper=newProjectHelper();
        }
    }

    public void initDeclaration(D declaration) throws DorriRiaException {
        this.declaration=declaration;
    }
    
    /**
     * To get the [&quot;canonical&quot;] file or directory this artifact is associated to.
     * @return An absolute file reference
     */
    public File javaFile() {
        return file;
    }

    public File getFile(String name) {
        return new File(file, name);
    }

    public boolean isWorkspace() {
        return mode== DorriRiaMode.workspace;
    }

    /**
     * Getter for <code>repository</code>.
     * @return Returns the repository.
     */
    public IRepository getRepository() {
        return repository;
    }

    /**
     * Registers the repository as "local" on the main context and, for source elements, on the
     * project helper's context too, so both resolve against the same repository.
     */
    public void setRepository(IRepository repository) {
        this.repository=repository;
        context.addRepository("local", repository, key.org);
        if (isSource()) {
            getProjectHelper().context.addRepository("local", repository, key.org);
        }
    }
    
    
    /**
     * Getter for <code>workingCopy</code>.
     * @return Returns the workingCopy.
     */
    public AbstractWorkingCopy getWorkingCopy() {
        return workingCopy;
    }

    /**
     * Setter for <code>workingCopy</code>.
     */
    public void setWorkingCopy(AbstractWorkingCopy workingCopy) {
        this.workingCopy = workingCopy;
    }

    /**
     * To get a flag telling that the meta-directory is present.
     * @return <code>true</code> iff the meta-directory exists.
     */
    public boolean hasMetaDirectory() {
        return metaDir.exists();
    }


    /**
     * To get the meta-directory of this element
     * @return The meta-directory, as an absolute path.
     */
    public File getMetaDirectory() {
        return metaDir;
    }



    /**
     * Getter for <code>type</code>.
     * @return Returns the type.
     */
    abstract public ElementType getType();

    public D getDeclaration() {
        return declaration;
    }

    public String getName() {
        return key.fullname();
    }
    
    /**
     * Returns the version.
     * @return the version.
     */
    public Version getVersion() {
        return key.version;
    }
    
    
    @Override
    public String toString() {
        return this.mode.code+" "+key;
    }

    /**
     * To get the last modification time of this element
     * @return A epoch-based time stamp
     */
    public long lastModificationOfSource() {
        // Computed once and cached, so files changed later in the same run are not seen.
        if (lastModified==null) {
            // Starts at Long.MIN_VALUE so the first max always wins; with no "src*" entries the
            // meta directory's time alone decides.
            long r = Long.MIN_VALUE;
            File[] fs = getProjectDirectory().listFiles();
            if (fs!=null) {
                for (File child: fs) {
                    if (child.getName().startsWith("src")) {
                        r=Math.max(r, FileUtil.deepLastModified(child));
                    }
                }
                r=Math.max(r, FileUtil.deepLastModified(getMetaDirectory()));
            } else {
                r=Long.MAX_VALUE;
            }
            lastModified=r;
        }
        return lastModified;
    }

    /**
     * To get a flag telling that the build-directory is present.
     * @return <code>true</code> iff the build-directory exists.
     */
    public boolean hasBuildDirectory() {
        return buildDir.exists();
    }

    /**
     * To get the build directory of this element
     * @return The build directory, as an absolute path.
     */
    public File getBuildDirectory() {
        return buildDir;
    }
    
    /**
     * To get a flag telling that the release-directory is present.
     * @return <code>true</code> iff the release-directory exists.
     */
    public boolean hasReleaseDirectory() {
        return releaseDir.exists();
    }

    /**
     * To get the release directory of this element
     * @return The release directory, as an absolute path.
     */
    public File getReleaseDirectory() {
        return releaseDir;
    }
    
    public boolean hasProjectDirectory() {
        return projectDir.exists();
    }

    public File getProjectDirectory() {
        return projectDir;
    }
    
    public boolean buildIsClean() {
        return !hasBuildDirectory() && !hasReleaseDirectory(); 
    }

    public void buildClean() {
        FileUtil.deleteDir(getBuildDirectory());
        FileUtil.deleteDir(getReleaseDirectory());
    }
    
    
    /**
     * To get the project helper of this element
     * @return A instance of ProjectHelper or <code>null</code> if the element is not a source element.
     */
    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }

    public ProjectHelper expectProjectHelper() throws DorriRiaException {
        ProjectHelper r = getProjectHelper();
        if (r==null) {
            throw DorriRiaException.newProblem("Build context unavailable: "+key);
        }
        return r;
    }
    
    /**
     * An empty selection maps to the "[default]" alias if declared, else stays empty. Otherwise
     * each alias name is replaced by its member configurations and other names are kept, e.g.
     * {dbg, x} with dbg -> {debug, trace} becomes {debug, trace, x}; expansion is one level only.
     */
    private ConfSet actualConfiguration(ConfSet configurationSelected) throws DorriRiaException {
        Map<String, ConfSet> aliases = getAliases();
        if (configurationSelected.isEmpty()) {
            ConfSet actual = aliases.get("[default]");
            if (actual!=null) {
                return actual;
            }
            return configurationSelected;
        }
        ConfSet configuration=configurationSelected;
        
        /*
         * need to unfold the conf ?
         */
        if (aliases.size()>0) {
            ConfSet.Builder b = new ConfSet.Builder();
            for (String c : configurationSelected.asCollection()) {
                if (aliases.containsKey(c)) {
                    b.addAll(aliases.get(c));
                } else {
                    b.add(c);
                }
            }
            configuration=b.build();
        }
        return configuration;
    }

    public Set<String> listCheckedIn() {
        File dir = getFile("checkedin");
        // Returns a shared empty set when the directory is absent, so callers must not modify the
        // result.
        if (!dir.isDirectory()) {
            return CollectionUtil.EMPTY_SET;
        }
        String[] fs = dir.list();
        Set<String> r =  new HashSet<String>(fs.length);
        for (String name : fs) {
            r.add(name);
        }
        return r;
    }

    /**
     * Parts are cached by the resolved configuration, so two selections that expand to the same
     * set share one part, built with whichever selection came first.
     */
    public CElement getCPart(ConfSet configurationSelected) throws DorriRiaException {
        ConfSet configuration=actualConfiguration(configurationSelected);
        CElement r = configurations.get(configuration);
        if (r==null) {
            r = newCPart(configuration, configurationSelected);
            configurations.put(configuration, r);
        }
        return r;
    }
    
    /**
     * At most one project per element; the first call creates it and stores its configuration,
     * later calls must pass a part with an equal configuration or an Error is thrown.
     */
    public EclipseProject createEclipseProject(CElement cElement) {
        if (eclipseProject==null) {
            eclipseProject = cElement.newEclipseProject();
            try {
                eclipseProject.storeConfiguration();
            } catch (IOException e) {
                throw new Error("Unable to store configuration", e);
            }
            return eclipseProject;
        }
        if (!cElement.getConfiguration().equals(eclipseProject.getConfiguration())) {
            throw new Error("Attempted to have eclipse project for '"+key+"'with 2 different configurations: "+"\n"+cElement.getConfiguration()+"\n"+eclipseProject.getConfiguration());
        }
        return eclipseProject;
    }
    
    public EclipseProject expectEclipseProject() {
        if (eclipseProject==null) {
            throw new RuntimeException("No eclipse project for "+key);
        }
        return eclipseProject;
    }


    /**
     * Only configurations that declare aliases appear; a later entry with the same name replaces
     * an earlier one.
     */
    Map<String, ConfSet> getAliases() throws DorriRiaException {
        Map<String, ConfSet> r = new HashMap<String, ConfSet>();
        
        for(Xml.Configuration c: getDeclaration().configurations) {
            if (c.aliases != null) {
                ConfSet confs = DorriRiaUtil.parseConfSet(c.aliases);
                r.put(c.name, confs);
            }
            
        }
        return r;
    }

    /**
     * To get a collection of configuration name which must not be used to compute the module's fullname
     */
    public Collection<String> getConfsNotUsedInName() {
        Collection<String> r = new ArrayList<String>();
        for(Xml.Configuration c: getDeclaration().configurations) {
            // Reference comparison against Boolean.FALSE, so an absent useInName counts as usable
            // in the name.
            if (c.useInName==Boolean.FALSE) {
                r.add(c.name);
            }
        }
        return r;
    }


    public boolean isSource() {
        return nature.isSource();
    }



    /**
     * Add ignore to the element if supported, a no-op otherwise
     */
    public void addIgnores(List<String> patterns) {
        // Despite the description, a non-workspace element throws; only a missing working copy
        // makes this a no-op.
        if (!isWorkspace()) {
            throw new Error("Tryed to add a ignores to a non-workspace element: "+this);
        }
        AbstractWorkingCopy wc = getWorkingCopy();
        if (wc==null) {
            return;
        }
        wc.addIgnores(patterns);
    }

    /**
     * Add ignore to the element if supported, a no-op otherwise
     */
    public void addIgnores(String... patterns) {
        addIgnores(CollectionUtil.newList(patterns));
    }







    /**
     * To get the last commit date of this element
     * @return A {@link Date} instance
     */
    public Date getLastCommitDate() {
        if (isWorkspace()) {
            return new Date();  // meaning: we don't know.
        }
        // Falls back to the project directory's modification time when no timestamp file exists;
        // File.lastModified gives 0 for a missing directory.
        Date r = FileUtil.readTimestampFile(getMetaDirectory());
        if (r==null) {
            r = new Date(getProjectDirectory().lastModified());
        }
        return r;
    }


}
