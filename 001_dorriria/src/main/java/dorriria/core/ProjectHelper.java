/*
 * Base for per-element helpers: each builds a build-type DorriRiaContext for its element and
 * exposes the parsed build XML and the builder selections for a configuration.
 */
package dorriria.core;

import dorriria.core.conf.ConfSet;
import dorriria.core.util.DorriRiaException;
import dorriria.xml.Xml;

public abstract class ProjectHelper<X extends Xml.DorriRiaRoot> {

	public final DorriRiaContext context;

	public ProjectHelper(Element element) {
		this.context = new DorriRiaContext(element, DorriRiaContext.Type.build);
	}

	public abstract Xml.DorriRiaRoot getBuildXml() throws DorriRiaException;

	public abstract Iterable<? extends Xml.SelectWithSource> getBuildDependencies(ConfSet configuration) throws DorriRiaException;

}
