/*
 * A mutable name/value pair; toString gives "name:value", and a null part prints as "null".
 */
package com.syvatro.mypermissions.managers.httpManager;

/**
 * A request header; both HttpManagers read name and value directly.
 */
public final class HttpHeader {

    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "" + name + ":" + value;
    }
}
