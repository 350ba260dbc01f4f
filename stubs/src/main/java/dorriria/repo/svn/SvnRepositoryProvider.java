package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the svn repository-provider plug-in (dorriria repo.svn), which can't be had here: it
 * hands the work on to the subversion command line, `svn`. A repository keeps each project under
 * trunk/ORG-NAME, branches/BRANCH/ORG-NAME and tags/TAG/ORG-NAME.
 */
public class SvnRepositoryProvider extends AbstractRepositoryProvider {

    /** Runs svn and gives what it printed, or fails with what it printed on error. */
    static String svn(String... args) throws RepositoryPluginException {
        List<String> command = new ArrayList<String>(Arrays.asList("svn", "--non-interactive"));
        command.addAll(Arrays.asList(args));
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new RepositoryPluginException("svn " + String.join(" ", args) + " failed:\n" + out.trim());
            }
            return out;
        } catch (IOException e) {
            throw new RepositoryPluginException("Unable to run svn", e);
        } catch (InterruptedException e) {
            throw new RepositoryPluginException("Interrupted running svn", e);
        }
    }

    @Override
    public IRepository getRepository(String url) {
        return new SvnRepository(url);
    }

    /**
     * The working copy of dir, whose repository is the repository root.
     */
    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
        String root = svn("info", "--show-item", "repos-root-url", dir.getPath()).trim();
        return new SvnWorkingCopy(dir, new SvnRepository(root));
    }

    static class SvnRepository extends AbstractSourceRepository {
        private final String url;

        SvnRepository(String url) {
            this.url = url;
        }

        public String getUniverse() {
            return "dorriria";
        }

        public String getUri() {
            return url;
        }

        @Override
        public String getHeadRevision() throws RepositoryPluginException {
            return svn("info", "--show-item", "revision", url).trim();
        }

        /** The project's url at the key's version: trunk, a branch or a tag, at its revision. */
        private String projectUrl(IElementKey key) {
            IVersion v = key.getVersion();
            String path = v.getTag() != null ? "tags/" + v.getTag()
                    : v.getBranch() == null || "trunk".equals(v.getBranch()) ? "trunk" : "branches/" + v.getBranch();
            String revision = v.getRevision();
            String peg = revision == null || "head".equals(revision) ? "HEAD" : revision;
            return url + "/" + path + "/" + key.getOrg() + "-" + key.getName() + "@" + peg;
        }

        public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
            String project = projectUrl(key);
            int at = project.lastIndexOf('@');
            svn("export", "--force", project.substring(0, at) + "/meta" + project.substring(at), metaDir.getPath());
        }

        @Override
        public void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException {
            svn("export", "--force", projectUrl(key), projectDir.getPath());
        }

        @Override
        public FileFilter getFileFilter() {
            return f -> !".svn".equals(f.getName());
        }

        @Override
        public String toString() {
            return "svn " + url;
        }
    }

    static class SvnWorkingCopy extends AbstractWorkingCopy {
        private final File dir;
        private final SvnRepository repository;

        SvnWorkingCopy(File dir, SvnRepository repository) {
            this.dir = dir;
            this.repository = repository;
        }

        @Override
        public IRepository getRepository() {
            return repository;
        }

        /** Adds the patterns that svn:ignore of the directory lacks. */
        @Override
        public void addIgnores(List<String> patterns) {
            try {
                Set<String> ignores = new LinkedHashSet<String>();
                try {
                    ignores.addAll(Arrays.asList(svn("propget", "svn:ignore", dir.getPath()).trim().split("\\s*\n\\s*")));
                } catch (RepositoryPluginException e) {
                    // not set yet
                }
                ignores.remove("");
                if (ignores.addAll(patterns)) {
                    svn("propset", "svn:ignore", String.join("\n", ignores), dir.getPath());
                }
            } catch (RepositoryPluginException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
