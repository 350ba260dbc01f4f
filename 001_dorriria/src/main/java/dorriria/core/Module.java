/*
 * A module element that may also be a build plugin, marked by a build-plugin.xml in its meta
 * directory. When a release is registered, a plugin module gets a class loader built from its
 * release and dependency class path, with the API class loader as parent. It loads the class named
 * in the descriptor and creates an instance. That instance is checked against the declared kind:
 * builders and assemblers are registered with DorriRia, and a repository provider is kept on the
 * module for callers such as InstallRepoProvider. The module also reads its Java version from its
 * dependency declarations.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.BuilderPrototype;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Module extends Element<ModuleXml.DorririaModule> {
    public final DorriRia dorriria;
    private ModuleXml.DorririaBuildPlugin pluginXml;
    /**
     * Stays null unless build-plugin.xml existed when the module was built; isPlugin and
     * getPluginXml both rely on this.
     */
    File pluginFile;
    /**
     * Set only by createRepositoryProvider, so it stays null until a provider plugin's release is
     * registered.
     */
    private AbstractRepositoryProvider repositoryProvider=null;
    
    public Module(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature) throws DorriRiaException {
        // The DorriRia instance also serves as the ElementResolver passed to Element.
        super(mode, directory, dorriria, key, nature);
        this.dorriria=dorriria;

        // This local shadows the field, which is assigned only when the file exists.
        File pluginFile = new File(getMetaDirectory(), "build-plugin.xml");
        if (pluginFile.exists()) {
            this.pluginFile=pluginFile;
        }
    }
    
    public AbstractRepositoryProvider getRepositoryProvider() {
        return repositoryProvider;
    }

    @Override
    public CElement newCPart(ConfSet conf, ConfSet confSelected) {
        return new ModuleCPart(this, conf, confSelected);
    }

    @Override
    public ModuleProjectHelper newProjectHelper() {
        return new ModuleProjectHelper(this);
    }

    @Override
    public ModuleProjectHelper getProjectHelper() {
        return (ModuleProjectHelper)super.getProjectHelper();
    }

    @Override
    public ElementType getType() {
        return ElementType.module;
    }

    public boolean isPlugin() {
        return pluginFile!=null;
    }

    /**
     * To obtain a xml-mapped version of a plugin descriptor
     */
    public ModuleXml.DorririaBuildPlugin getPluginXml() throws DorriRiaException {
        // The descriptor is parsed on first use and cached; pluginFile must be set, so this holds
        // only for plugin modules.
        if (pluginXml==null) {
            pluginXml = (ModuleXml.DorririaBuildPlugin)DorriRiaUtil.parseXml(dorriria, pluginFile);
        }
        return pluginXml;
    }

    /**
     * To obtain the strange dependencies tag of the MODULE.xml
     * @return A iterable of elements the tags
     */
    public Iterable<Xml.SelectAndMap> getDependenciesXml() {
        return getDeclaration().dependencies.list;
    }

    /**
     * To get the required java version
     * @return The version as a tag on the "system jre" dependency, or the default java version if none is found
     */
    public String getJavaVersion() {
        // The tag of the first dependency with source "system" and name "jre" is used; with no
        // such entry the result is "1.6".
        for (Xml.SelectAndMap d : getDependenciesXml()) {
            if ("system".equals(d.source) && "jre".equals(d.name)) {
                return d.getTag();
            }
        }
        return "1.6";
    }
    
    /**
     * Only one kind is created, checked in the order builder, assembler, repository provider; a
     * non-plugin module or a descriptor declaring none does nothing.
     */
    public void registerRelease(CElement cElement) throws DorriRiaException {
        if (isPlugin()) {
            ModuleXml.DorririaBuildPlugin pluginXml = getPluginXml();
            if (pluginXml.isBuilder()) {
                createBuilder(cElement);
            } else if (pluginXml.isAssembler()) {
                createAssembler(cElement);
            } else if (pluginXml.isRepositoryProvider()) {
                createRepositoryProvider(cElement);
            }
        }
    }


    private Collection<String> getClasspath_(CElement cElement, Scope scope) {
        // The LinkedHashSet keeps first-seen order and drops duplicates, so release entries come
        // first and a repeated dependency path appears once.
        Set<String> elements = new LinkedHashSet<String>();
        ((ModuleRelease)cElement.release).buildClassPath(scope, elements);
        ModuleCDependencies mcdeps = (ModuleCDependencies)cElement.getDependencies();
        mcdeps.buildClassPath(scope, elements);
        return elements;
    }

    private void logPluginPath(Collection<String> elements) {
        ILogger l = dorriria.logger;
        l.log("plugin runtime path for '"+key+"': ");
        for (String s : elements) {
            l.log("    "+dorriria.formatAsDisplayPath(new File(s)));
        }
    }

    public Collection<String> getClassPath(CElement cElement, Scope scope){
        Collection<String> elements = getClasspath_(cElement, scope);
        if (dorriria.isVerbose()) {
            logPluginPath(elements);
        }
        return elements;
    }

    public Object buildPluginInstance(CElement cElement, String class_) throws DorriRiaException {
        try {
            Collection<String> files = getClassPath(cElement, Scope.MAIN);
            Collection<URL> urls=new ArrayList<URL>(files.size());
            for (String s : files) {
                urls.add(new File(s).toURI().toURL());
            }
            URL[] urlArray = urls.toArray(new URL[files.size()]);
            // A fresh loader is made on each call; its parent is the API class loader, so
            // delegation looks there before the module's own URLs.
            ClassLoader moduleCl = new URLClassLoader(urlArray, dorriria.apiClassLoader);
            ClassLoader coreCl=Thread.currentThread().getContextClassLoader();
            try {
                // The thread's context loader points at the module loader while the class loads
                // and its constructor runs, and is put back in the finally block.
                Thread.currentThread().setContextClassLoader(moduleCl);
                Class pluginClass = moduleCl.loadClass(class_);
                // Needs an accessible no-argument constructor; failures of that kind end up
                // wrapped in an Error by the outer catch.
                return pluginClass.newInstance();
            } catch (ClassNotFoundException e) {
                String msg="Unable to instantiate build plugin '"+class_+"': class does not exist!" ;
                throw DorriRiaException.newProblem(msg);
            } finally {
                Thread.currentThread().setContextClassLoader(coreCl);
            }
        } catch (DorriRiaException e) {
            throw e;
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    void createBuilder(CElement cElement) throws DorriRiaException {
        Object o = buildPluginInstance(cElement, getPluginXml().declareBuilder.class_);
        if (o instanceof AbstractBuilder) {
            // The cached pluginXml field is read directly because the getPluginXml() call on the
            // line above has already filled it.
            ModuleXml.DeclareBuilder decl = pluginXml.declareBuilder;
            dorriria.registerBuilder(key, new BuilderPrototype(key, (AbstractBuilder)o, decl.exports));
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof "+AbstractBuilder.class.getName());
        }
    }

    void createAssembler(CElement cElement) throws DorriRiaException {
        Object o = buildPluginInstance(cElement, getPluginXml().declareAssembler.class_);
        if (o instanceof AbstractAssembler) {
            // Assemblers are registered through the same registerBuilder entry point, keyed by
            // this module's key.
            dorriria.registerBuilder(key, (AbstractAssembler)o);
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof "+AbstractAssembler.class.getName());
        }
    }

    void createRepositoryProvider(CElement cElement) throws DorriRiaException {
        Object o = buildPluginInstance(cElement, getPluginXml().declareRepositoryProvider.class_);
        if (o instanceof AbstractRepositoryProvider) {
            // Kept rather than registered; InstallRepoProvider reads it back through
            // getRepositoryProvider.
            this.repositoryProvider = (AbstractRepositoryProvider)o;
        } else {
            throw DorriRiaException.newProblem("Build Plugin class not an instanceof "+AbstractRepositoryProvider.class.getName());
        }
    }

    public boolean isApi() {
        // An API module has no universe, org "dorriria" and a name starting with "api".
        return key.universe==null && "dorriria".equals(key.org) && key.name.startsWith("api");
    }


}
