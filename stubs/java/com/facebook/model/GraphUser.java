// Stand-in for the Facebook SDK's GraphUser: the signed-in user's id, name and properties, with
// the birthday as Facebook gives it (e.g. "03/25/1990").
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public GraphUser(String id, String name, String gender, String birthday) {
        properties.put("id", id);
        properties.put("name", name);
        properties.put("gender", gender);
        properties.put("birthday", birthday);
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public String getName() {
        return (String) properties.get("name");
    }

    public String getBirthday() {
        return (String) properties.get("birthday");
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
