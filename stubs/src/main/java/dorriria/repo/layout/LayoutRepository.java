package dorriria.repo.layout;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Part of the stand-ins for the maven and ivy repository-provider plug-ins, which can't be had
 * here: a release repository over a url in a file layout. A module there is a descriptor, whose
 * dependencies become those of its module.xml, and one jar, its java.classes.jar. A release there
 * never changes, so its last change is its version.
 */
public abstract class LayoutRepository extends AbstractReleaseRepository {

    private final String url;

    protected LayoutRepository(String url) throws RepositoryPluginException {
        if (url.startsWith("named://")) {
            throw new RepositoryPluginException("The repository " + url + " has no location here: point it at a url with override-repositories");
        }
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /** The descriptor's path under the url. */
    protected abstract String descriptorPath(IElementKey key);

    /** The jar's path under the url. */
    protected abstract String jarPath(IElementKey key);

    /** The dependencies that the descriptor names, each as org, name and tag (any may be null). */
    protected abstract List<String[]> dependencies(Document descriptor);

    public String getUniverse() {
        return "dorriria";
    }

    public String getUri() {
        return url;
    }

    /** Writes module.xml, with the descriptor's dependencies from this same repository. */
    public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
        String descriptor = url + descriptorPath(key);
        try (InputStream in = new URL(descriptor).openStream()) {
            Document read = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Document module = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) module.appendChild(module.createElement("dorriria-module"));
            root.setAttribute("dorriria-version", "0.7");
            Element dependencies = (Element) root.appendChild(module.createElement("dependencies"));
            for (String[] d : dependencies(read)) {
                Element dependency = (Element) dependencies.appendChild(module.createElement("dependency"));
                dependency.setAttribute("source", "local");
                String[] names = { "org", "name", "tag" };
                for (int i = 0; i < names.length; i++) {
                    if (d[i] != null) {
                        dependency.setAttribute(names[i], d[i]);
                    }
                }
            }
            metaDir.mkdirs();
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.INDENT, "yes");
            out.transform(new DOMSource(module), new StreamResult(new File(metaDir, "module.xml")));
        } catch (Exception e) {
            throw new RepositoryPluginException("Unable to read " + descriptor + ": " + e, e);
        }
    }

    @Override
    public void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException {
        String jar = url + jarPath(key);
        artifactDir.mkdirs();
        try (InputStream in = new URL(jar).openStream()) {
            Files.copy(in, new File(artifactDir, "java.classes.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RepositoryPluginException("Unable to download " + jar + ": " + e, e);
        }
    }

    @Override
    public void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException {
        throw new RepositoryPluginException(url + " holds modules only, not the component " + key.getOrg() + "-" + key.getName());
    }

    @Override
    public String getLastChangeRevision(IElementKey key) {
        return key.getVersion().getTag();
    }

    @Override
    public String toString() {
        return url;
    }
}
