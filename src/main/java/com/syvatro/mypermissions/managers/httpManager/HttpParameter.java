package com.syvatro.mypermissions.managers.httpManager;

/**
 * A query parameter, as the old managers.HttpManager.HttpParameter; HttpManager reads name and
 * value directly.
 */
public final class HttpParameter {

    String name;
    String value;

    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
