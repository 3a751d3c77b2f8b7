// Stand-in for an external library the project cannot use: the context of one request.
package com.palantir.conjure.java.undertow.lib;

import com.palantir.logsafe.Arg;

public interface RequestContext {
    /** Records an argument of the request. */
    void requestArg(Arg<?> arg);
}
