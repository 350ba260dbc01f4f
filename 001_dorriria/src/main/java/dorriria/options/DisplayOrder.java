package dorriria.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The option names of an Options class in the order they are printed; "" is a blank line.
 * Options it leaves out follow.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisplayOrder {
    /**
     * Read by reflection at runtime, which the RUNTIME retention allows.
     */
    String[] value();
}
