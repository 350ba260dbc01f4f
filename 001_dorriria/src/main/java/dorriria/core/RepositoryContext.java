package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.WorkMarker;

import java.io.File;
import java.util.Map;

/**
 * This contains dorriRia-specific stuff needed to access a {@link IRepository} instance.
 */
public class RepositoryContext {

    public final IRepository repo;
    private static final String WORKSPACE = "workspace";

    public RepositoryContext(IRepository repo) {
        this.repo = repo;
    }

    public IRepository expectRepo(EKey key) throws DorriRiaException {
        if (repo == null) throw DorriRiaException.newProblem("Repository cannot be located for element: "+key);
        return repo;
    }

    public AbstractSourceRepository expectSourceRepo(EKey key) throws DorriRiaException {
        IRepository r = expectRepo(key);
        if (!(r instanceof AbstractSourceRepository)) {
            throw DorriRiaException.newProblem("Not a source repository for element '" + key + "': " + r.getUri());
        }
        return (AbstractSourceRepository) r;
    }

    /**
     * Downloads/caches the meta information.
     */
    public void fetchMeta(EKey key, File dir4version) throws DorriRiaException {
        File dir4meta = new File(dir4version, "meta");
        // The marker is created before the fetch and removed only after it succeeds, so a fetch
        // that throws leaves the directory marked as incomplete and it is fetched again next time.
        WorkMarker marker = new WorkMarker(dir4meta);
        if (! marker.isComplete()) {
            IRepository repo = expectRepo(key);
            marker.create();
            try {
                // The repository is looked up only when the meta is not already complete, so a
                // cached meta dir can be used even when no repository is known.
                repo.fetchMeta(dir4meta, key);
            } catch (RepositoryPluginException e) {
                throw DorriRiaException.wrapPluginException("Could not fetch meta for '"+key+"'", e);
            }
            marker.remove();
        }
    }

    public ElementNature determineNature(EKey key, File dir4version) throws DorriRiaException {
        // A known repository decides the nature by its type; the directories on disk are consulted
        // only when the repository is null.
        if (repo!=null) {
            if (repo instanceof AbstractSourceRepository)
                return ElementNature.source;
            else
                return ElementNature.binary;
        }

        // "project" is checked before "release", so a directory holding both is treated as source.
        if (new File(dir4version,"project").exists()) {
            return ElementNature.source;
        }
        if (new File(dir4version,"release").exists()) {
            return ElementNature.binary;
        }

        throw DorriRiaException.newProblem("Cannot determine element nature (repository unknown, no project dir, no release dir): "+dir4version);
    }

    public static class Source extends RepositoryContext {
        public Source(DorriRiaContext context, String name, AbstractSourceRepository repository) {
            super(repository);
            this.context = context;
            this.name = name;
        }

        public AbstractSourceRepository getRepository() {
            return (AbstractSourceRepository)repo;
        }

        /**
         * Context of the element depending on this upstream source;
         * holds the upstream revisions the source is fixed at.
         */
        final DorriRiaContext context;

        private final String name;


        private String fixedRevision;

        /**
         * Returns the source revision representation (interpretable by the repository)
         * that the upstream source &mdash; from which we are dependent'ing upon &mdash; is fixed at.
         * If no such representation exists, method throws an exception.
         *
         * <p>
         * This method never returns "workspace"; a revision fixed to workspace is an error here.
         */
        public String expectFixedRevision() throws DorriRiaException {
            readFixedRevision();

            // A missing entry for this repository's URI is an error rather than a default to head.
            if (fixedRevision==null) {
                throw DorriRiaException.newProblem("Upstream dependency not fixed to a revision: "+this+"-"+name);
            }
            if (fixedRevision.equals(WORKSPACE)) {
                throw DorriRiaException.newProblem("Upstream dependency fixed to workspace: "+this+"-"+name);
            }
            return fixedRevision;
        }

        /**
         * If this element is currently executing in workspace mode,
         * then the upstream revision that we are fixed at may change (due to user edits in source projects.)
         * An unfixed revision is fixed to the head revision, and a revision fixed to workspace
         * yields the current head revision.
         * <p>
         * If this element is not in workspace mode, the previously fixed revision
         * is returned as by {@link #expectFixedRevision()}.
         *
         * @param from
         *      The context requesting the revision.
         */
        public String getUpdatedFixedRevision(DorriRiaContext from, EKey dkey) throws DorriRiaException {
            // Only in workspace mode may a missing revision be filled in with the head and written
            // back; otherwise the fixed value must already exist.
            if (context.element.isWorkspace()) {
                readFixedRevision();
                if(fixedRevision==null) {
                    // set to the latest
                    String latest = DorriRiaUtil.getHeadRevision(getRepository());
                    // Writing stores "latest" in fixedRevision, so the return below yields the
                    // head that was just written.
                    writeFixedRevision(from, dkey, latest);
                } else
                if (fixedRevision.equals(WORKSPACE))
                    return DorriRiaUtil.getHeadRevision(getRepository());
                return fixedRevision;
            } else {
                return expectFixedRevision();
            }
        }

        /**
         * The revision is read from the upstream revisions once and cached; a later change to
         * the map is not seen here.
         */
        private void readFixedRevision() {
            if (fixedRevision==null) {
                String repoUrl = getRepository().getUri();
                Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
                fixedRevision = upstreamRevisions.get(repoUrl);
            }
        }

        /**
         * Changes the upstream dependency to workspace and write it down into the upstream revisions.
         */
        public void setFixedRevisionToWorkspace(DorriRiaContext from, EKey key)  throws DorriRiaException {
            // Already "workspace" locally means the map was written earlier, so nothing is written
            // again.
            if (WORKSPACE.equals(fixedRevision)) {
                // nothing to change
                return;
            }

            writeFixedRevision(from, key, WORKSPACE);
        }

        private void writeFixedRevision(DorriRiaContext from, EKey dkey, String latest) throws DorriRiaException {
            String repoUrl = getRepository().getUri();
            Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
            String latestPreviously = upstreamRevisions.get(repoUrl);
            // Rewriting the same value is allowed outside workspace mode; only a real change is
            // rejected there.
            if (!latest.equals(latestPreviously)) {
                if (!context.element.isWorkspace())
                    throw DorriRiaException.newProblem("Cannot update revision for '" + dkey + "' " + latestPreviously + "->" + latest);

                // update data structure
                upstreamRevisions.put(repoUrl, latest);
                // The map is changed in place and then handed back so the context can persist it.
                context.updateUpstreamRevisions(upstreamRevisions);
            }
            // Cached even when nothing was written, so later reads skip the map lookup.
            fixedRevision = latest;
        }
    }
}
