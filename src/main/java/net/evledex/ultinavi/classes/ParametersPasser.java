/*
 * String-keyed map of arbitrary objects, with one shared static instance for handing values
 * between parts of the app.
 */
package net.evledex.ultinavi.classes;

import java.util.HashMap;

public class ParametersPasser extends HashMap<String, Object> {

    private static final long serialVersionUID = 1791980259242004057L;

    private static final ParametersPasser mGlobalInstance = new ParametersPasser();

    public static ParametersPasser globalInstance() {
        return mGlobalInstance;
    }

}
