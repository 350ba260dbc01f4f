package dorriria.repo.maven;

import dorriria.api.common.IElementKey;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.repo.layout.LayoutRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the maven repository-provider plug-in (dorriria repo.maven), which can't be had
 * here: a release repository in the Maven layout, where the module of org O, name N and tag V is
 * O (dots as slashes)/N/V/N-V.pom and N-V.jar. Its dependencies are those of the POM that have a
 * literal version, scope compile or runtime (or none) and are not optional.
 */
public class MavenRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) throws RepositoryPluginException {
        return new LayoutRepository(url) {
            @Override
            protected String descriptorPath(IElementKey key) {
                return path(key) + ".pom";
            }

            @Override
            protected String jarPath(IElementKey key) {
                return path(key) + ".jar";
            }

            @Override
            protected List<String[]> dependencies(Document pom) {
                List<String[]> r = new ArrayList<String[]>();
                for (Element d : children(child(pom.getDocumentElement(), "dependencies"), "dependency")) {
                    String version = text(d, "version");
                    String scope = text(d, "scope");
                    if (version != null && !version.contains("${") && (scope == null || scope.equals("compile") || scope.equals("runtime"))
                            && !"true".equals(text(d, "optional"))) {
                        r.add(new String[] { text(d, "groupId"), text(d, "artifactId"), version });
                    }
                }
                return r;
            }
        };
    }

    private static String path(IElementKey key) {
        String tag = key.getVersion().getTag();
        return key.getOrg().replace('.', '/') + "/" + key.getName() + "/" + tag + "/" + key.getName() + "-" + tag;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> r = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                r.add((Element) n);
            }
        }
        return r;
    }

    private static Element child(Element parent, String name) {
        List<Element> r = children(parent, name);
        return r.isEmpty() ? null : r.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** A Maven repository has no working copies. */
    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) {
        return null;
    }
}
