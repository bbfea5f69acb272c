package com.syvatro.mypermissions.managers.httpManager;

/**
 * A request header, as the old managers.HttpManager.HttpHeader; HttpManager reads name and value
 * directly.
 */
public final class HttpHeader {

    String name;
    String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "" + name + ":" + value;
    }
}
