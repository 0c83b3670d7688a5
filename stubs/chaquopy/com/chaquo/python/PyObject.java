// Stand-in for Chaquopy's PyObject, for running on this machine: either a module of the Python path,
// whose functions are called in the python3 process (see Python.java), or the str() of a returned value.
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final String text;

    PyObject(Python python, String module, String text) {
        this.python = python;
        this.module = module;
        this.text = text;
    }

    /**
     * Calls function name of this module; Python's None comes back as null.
     */
    public PyObject callAttr(String name, Object... args) {
        String result = python.call(module, name, args);
        return result == null ? null : new PyObject(python, null, result);
    }

    @Override
    public String toString() {
        return text != null ? text : "<module '" + module + "'>";
    }
}
