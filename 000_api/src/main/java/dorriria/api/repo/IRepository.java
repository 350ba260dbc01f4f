package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository reached by a URI; both source and release repositories implement it.
 */
public interface IRepository {
    /** The library universe its elements go in; "dorriria" lets the core choose by kind. */
    String getUniverse();

    String getUri();

    /** Fetches the element's meta directory into metaDir. */
    void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException;
}
