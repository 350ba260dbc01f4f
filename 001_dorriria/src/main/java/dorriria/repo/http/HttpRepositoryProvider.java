package dorriria.repo.http;

import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;

import java.io.File;

/**
 * The built-in "http" repository type: release repositories read over HTTP. It has no working
 * copies.
 */
public class HttpRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) {
        // Each call builds a new repository.
        return new HttpRepository("dorriria", url);
    }

    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) {
        // There is never a working copy, for any directory.
        return null;
    }
}
