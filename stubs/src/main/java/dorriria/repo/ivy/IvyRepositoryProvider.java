package dorriria.repo.ivy;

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
import org.w3c.dom.NodeList;

/**
 * Stand-in for the ivy repository-provider plug-in (dorriria repo.ivy), which can't be had here: a
 * release repository in the Ivy layout, where the module of org O, name N and tag V is
 * O/N/V/ivys/ivy.xml and O/N/V/jars/N.jar. Its dependencies are the ivy.xml's.
 */
public class IvyRepositoryProvider extends AbstractRepositoryProvider {

    @Override
    public IRepository getRepository(String url) throws RepositoryPluginException {
        return new LayoutRepository(url) {
            @Override
            protected String descriptorPath(IElementKey key) {
                return path(key) + "ivys/ivy.xml";
            }

            @Override
            protected String jarPath(IElementKey key) {
                return path(key) + "jars/" + key.getName() + ".jar";
            }

            @Override
            protected List<String[]> dependencies(Document ivy) {
                List<String[]> r = new ArrayList<String[]>();
                NodeList ds = ivy.getElementsByTagName("dependency");
                for (int i = 0; i < ds.getLength(); i++) {
                    Element d = (Element) ds.item(i);
                    r.add(new String[] { attribute(d, "org"), attribute(d, "name"), attribute(d, "rev") });
                }
                return r;
            }
        };
    }

    private static String path(IElementKey key) {
        return key.getOrg() + "/" + key.getName() + "/" + key.getVersion().getTag() + "/";
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** An Ivy repository has no working copies. */
    @Override
    public AbstractWorkingCopy getWorkingCopy(File dir) {
        return null;
    }
}
