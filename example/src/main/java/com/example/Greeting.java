package com.example;

import org.json.JSONObject;

public class Greeting {

    public static String toJson(String name) {
        return new JSONObject().put("greeting", "Hello, " + name).toString();
    }

    public static void main(String[] args) {
        System.out.println(toJson(args.length > 0 ? args[0] : "world"));
    }
}
