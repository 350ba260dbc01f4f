/*
 * Returns the repository provider for a repository type name, building the provider's plugin
 * module when needed. The type "http" returns one shared built-in provider straight away. Any
 * other type is mapped to a plugin module name and a fixed version, the module is resolved in a
 * separate DorriRia sub-build, and this runner builds its release. The provider left on the module
 * is then given a logger and credentials and returned.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.EKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.Version;
import dorriria.core.util.DorriRiaException;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;

import java.util.Map;

public class InstallRepoProvider extends DorriRiaRunner {
    /**
     * One instance is shared by every "http" request, and the early return skips the logger and
     * credentials set-up done for plugin providers.
     */
    public static final AbstractRepositoryProvider HTTP_PROVIDER = new HttpRepositoryProvider();

    /**
     * Maps each known repository type to its plugin module name; a type missing here fails with
     * "Unknown repository type".
     */
    private static Map<String, String> type2plugin = CollectionUtil.newMap(
            "svn", "repo.svn",
            "maven", "repo.maven",
            "ivy", "repo.ivy",
            "http", "repo.http");

    /**
     * Has no "repo.http" entry; the "http" type returns before this map is read.
     */
    private static Map<String, Version> name2version= CollectionUtil.newMap(
            "repo.svn", Version.newTag("0.7"),
            "repo.maven", Version.newTag("0.7"),
            "repo.ivy", Version.newTag("0.7"));
    
    private static Version getVersion(String name) {
        return name2version.get(name);
    }

    public static AbstractRepositoryProvider install(DorriRia dorriria, String repoType) throws DorriRiaException {
        dorriria.logger.log("*using repository provider '"+repoType+"'");
        if ("http".equals(repoType)) {
            return HTTP_PROVIDER;
        }
        String name = type2plugin.get(repoType);
        if (name==null) {
            throw DorriRiaException.newProblem("Unknown repository type: "+repoType);
        }
        Version v = getVersion(name);
        EKey key = new EKey(ElementType.module, EKey.UNIVERSE_RELEASE,"dorriria", name, v);
        // The options are cloned so that turning off noSkipping and verbose changes only the
        // sub-build, not the caller's run.
        DorriRia.Options options = (DorriRia.Options)dorriria.options.clone();
        options.noSkipping= false;
        options.verbose= false;
        DorriRia subBuild = new DorriRia(dorriria.apiClassLoader, options, dorriria.logger_verbose.newSubLogger("Installing "+key.fullname()), false); 
        // A workspace copy of the plugin module, looked up with the working form of the key, wins;
        // otherwise the release key is resolved through the "public" repository.
        Module module = (Module)subBuild.resolveWorkspaceElement(key.asWorking());
        if (module==null) {
            module = (Module)subBuild.context.resolveElement("public", key);
        }

        InstallRepoProvider install = new InstallRepoProvider(subBuild, module);
        try {
            install.go();
        } catch (Exception e) {
            // Any failure of the sub-build, checked or not, is turned into a DorriRiaException
            // that keeps the cause.
            throw DorriRiaException.newProblem("Failed to install repository provider: "+e.getMessage(), e);
        }
        AbstractRepositoryProvider r = module.getRepositoryProvider();
        // The provider is null unless building the module left one on it.
        if (r==null) {
            throw DorriRiaException.newProblem("Module '"+module.key+"' does not provide a repository provider");
        }
        r.initLogger(dorriria.logger.newSubLogger(key.name));
        // The credentials file name follows the type, so "svn" reads "repo.svn.logins".
        r.initCredentials(dorriria.getCredentialsFile("repo."+repoType+".logins"));
        return r;
    }

    final Module module;

    public InstallRepoProvider(DorriRia dorriria, Module module) {
        super(dorriria);
        this.module=module;
    }

    @Override
    public void go() throws Exception {
        // An empty selection lets Element.getCPart substitute the module's "[default]" alias if it
        // declares one; the module is then taken through Task.build_release.
        go(module.getCPart(ConfSet.EMPTY), Task.build_release);
    }
    
}
