/*
 * Stand-in for CheerpJ's Global, the bridge from Java to the page's JavaScript. It lets the runner
 * run in an ordinary JVM: the page's functions are the public static methods of the page stand-in,
 * client.ClientModule.
 */
package com.leaningtech.client;

import client.ClientModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Global {

    public static JSString JSString(String s) {
        return new JSString(s);
    }

    /**
     * Call the page's function of the given name with the given arguments.
     *
     * @param name the function's name
     * @param args its arguments
     * @return what the function returns
     * @throws IllegalArgumentException if the page has no such function
     */
    public static Object jsCall(String name, Object... args) {
        for (Method function : ClientModule.class.getMethods()) {
            if (function.getName().equals(name) && function.getParameterCount() == args.length) {
                try {
                    return function.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("No JavaScript function: " + name);
    }

}
