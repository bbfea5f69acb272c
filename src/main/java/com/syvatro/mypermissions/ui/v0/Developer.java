/*
 * Fixed list of selectable server targets, each pairing a display label with an HTTP URL prefix,
 * and every prefix ends in port 11225. RendererV0_Developer shows only the label.
 */
package com.syvatro.mypermissions.ui.v0;

public enum Developer {
    Custom("Custom", "http://xxx.xxx.xxx.xxx:11225"),
    ToAdamOffice("Dana Office", "http://192.168.1.161:11225"),
    ToLenaOffice("Rita Office", "http://192.168.1.240:11225"),
    ToAdamHome("Dana Home", "http://10.0.0.10:11225"),
    /**
     * This constant and the one above have the same prefix, so a prefix alone does not tell which
     * constant was picked.
     */
    ToLenaHome("Rita Home", "http://10.0.0.10:11225"),
    ToLenaTrain("Rita Train", "http://172.20.10.2:11225"),
    ToEllaOffice("Maya Office", "http://192.168.1.120:11225"),
    ToEllaHome("Maya Home", "http://10.0.0.2:11225"),
    ToLenaTveria("Rita Tveria", "http://10.10.1.44:11225");

    final String label;
    final String urlPrefix;

    private Developer(String label, String urlPrefix) {
        this.label = label;
        this.urlPrefix = urlPrefix;
    }
}
