/*
 * A mutable name/value pair; toString gives "name=value" with no encoding, e.g. ("q", "a b") gives
 * "q=a b".
 */
package com.syvatro.mypermissions.managers.httpManager;

/**
 * A query parameter; both HttpManagers read name and value directly.
 */
public final class HttpParameter {

    public String name;
    public String value;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
