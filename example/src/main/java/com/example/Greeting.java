/*
 * Builds a JSON string with one greeting field saying hello to name.
 */
package com.example;

import org.json.JSONObject;

public class Greeting {

    public static String toJson(String name) {
        return new JSONObject().put("greeting", "Hello, " + name).toString();
    }
}
