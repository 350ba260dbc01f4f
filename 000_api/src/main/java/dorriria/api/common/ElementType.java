/*
 * The two kinds of element: components and modules.
 */
package dorriria.api.common;

public enum ElementType {
    component, module
}
