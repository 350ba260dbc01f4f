/*
 * Declares how elements are looked up by key: a library element within a given local repository,
 * or an element in the workspace.
 */
package dorriria.core;

import dorriria.core.impl.EKey;
import dorriria.core.util.DorriRiaException;
import dorriria.core.util.PathJanitor;

public interface ElementResolver extends PathJanitor {
    public abstract Element resolveLibraryPart(RepositoryRef localRepository, EKey key) throws DorriRiaException;
    public abstract Element resolveWorkspaceElement(EKey key) throws DorriRiaException;
}
