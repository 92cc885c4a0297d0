/*
 * Stand-in for CheerpJ's JSString, a JavaScript string seen from Java. It lets the runner run in an
 * ordinary JVM, where there is no JavaScript side: it only holds a Java string.
 */
package com.leaningtech.client;

public class JSString {

    private final String value;

    JSString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
