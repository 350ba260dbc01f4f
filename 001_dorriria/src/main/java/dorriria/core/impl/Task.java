package dorriria.core.impl;

import dorriria.api.common.Scope;

public enum Task {
    fetch_source, build_release, build_clean, eclipse_setup, eclipse_unsetup;

    public boolean isIDE() {
        return this == eclipse_setup || this == eclipse_unsetup;
    }

    /**
     * The scope of the dependencies the task works on.
     */
    public Scope getScope() {
        // Eclipse tasks and fetch_source take all scopes up to TEST; build_release and build_clean
        // take only MAIN.
        return isIDE() || this == fetch_source ? Scope.TEST : Scope.MAIN;
    }

    /**
     * The scope of the dependencies of builders.
     */
    public Scope getBuilderScope() {
        // Builders get only MAIN dependencies, whatever the task.
        return Scope.MAIN;
    }
}
