/*
 * Fetches release artifacts and metadata from an HTTP server that answers '?command=list' and
 * '?command=isDir' queries with JSON. Each fetch builds a URL from the base URL plus the element
 * key's library path. download then copies a single file or, for a URL ending in '/', recreates
 * the directory tree by listing it and recursing. I/O and JSON parse failures are rethrown as
 * RepositoryPluginException with the URL in the message.
 */
package dorriria.repo.http;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.FileUtil;
import dorriria.util.HttpUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.json.simple.parser.ParseException;

public class HttpRepository extends AbstractReleaseRepository {

    private final String universe;
    private final String baseUrl;

    public HttpRepository(String universe, String baseUrl) {
        this.universe = universe;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getUniverse() {
        return universe;
    }

    @Override
    public String getUri() {
        return baseUrl;
    }

    @Override
    public String getLastChangeRevision(IElementKey key) throws RepositoryPluginException {
        String path = key.asLibraryPath();
        String url = baseUrl + path;
        boolean isDir = doIsDir(url);
        if (isDir) return key.getVersion().getRevision();
        try {
            String redirect = HttpUtil.getString(url);
            return redirect;
        } catch (IOException e) {
            throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
        }
    }

    @Override
    public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
        // The appended '/' makes download treat the URL as a directory listing, and the listing is
        // mirrored into artifactDir.
        String path = key.asLibraryPath() + "release/" + conf.asDirectoryName() + "/main/";
        String url = baseUrl + path + "/";
        this.download(url, artifactDir);
    }

    @Override
    public void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException {
        File file = new File(releaseDir, filename);
        // There is no trailing '/', so download fetches this as one file into releaseDir under the
        // same name.
        String path = key.asLibraryPath() + "release/" + filename;
        String url = baseUrl + path;
        this.download(url, file);
    }

    @Override
    public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
        // The meta directory is fetched recursively into metaDir through its trailing '/'.
        String path = key.asLibraryPath() + "meta/";
        String url = baseUrl + path + "/";
        download(url, metaDir);
    }

    // A url ending in "/" denotes a directory whose entries are listed and fetched recursively
    private void download(String url, File file) throws RepositoryPluginException {
        if (url.endsWith("/")) {
            // The local directory must exist before its entries are written into it.
            file.mkdirs();
            List<String> files = doList(url);
            for (String f : files) {
                // Each listed name is appended to the directory URL, so a listed subdirectory must
                // end in '/' for recursion to continue. childOf checks where the local copy will
                // land.
                download(url+f, childOf(file, f, url));
            }
        } else {
            try {
                HttpUtil.get(url, file);
            } catch (IOException e) {
                throw new RepositoryPluginException("Problem downloading file : " + url + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Rejects a listed name that resolves outside dir after canonicalisation. Example: dir /tmp/a
     * with name '../b' resolves to /tmp/b, which does not start with '/tmp/a/', so this throws.
     */
    private static File childOf(File dir, String name, String url) throws RepositoryPluginException {
        File child = new File(dir, name);
        try {
            String base = dir.getCanonicalPath();
            String path = child.getCanonicalPath();
            // Adding the separator keeps a sibling such as /tmp/ab from passing as a child of
            // /tmp/a.
            if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                throw new RepositoryPluginException("Invalid entry '" + name + "' listed by: " + url);
            }
        } catch (IOException e) {
            throw new RepositoryPluginException("Problem resolving entry '" + name + "' listed by: " + url + "\n" + e.getMessage());
        }
        return child;
    }

    private List<String> doList(String url) throws RepositoryPluginException {
        // The JSON reply to 'list' is expected to be an array of entry names relative to url.
        return (List<String>) doCommand(url, "list");
    }

    private boolean doIsDir(String url) throws RepositoryPluginException {
        // The JSON reply to 'isDir' is expected to be a boolean.
        return (Boolean) doCommand(url, "isDir");
    }

    private Object doCommand(String url, String command) throws RepositoryPluginException {
        // The command goes in as a query string, so url is expected to carry no query of its own.
        url = url + "?command=" + command;
        try {
            return HttpUtil.getJson(url);
        } catch (IOException e) {
            throw new RepositoryPluginException("Problem requesting command '" + command + "': "+url + "\n" + e.getMessage());
        } catch (ParseException e) {
            throw new RepositoryPluginException("Invalid json from: " + url);
        }
    }
    
    public FileFilter getFileFilter() {
        return FileUtil.FILEFILTER_ALL;
    }

}
