/*
 * Carries one chat line between the screens and MessageAdapter, which prints its name and content.
 */
package com.QuareTo.integrate.message;

/**
 * A room message, sent as JSON text: its type ("join", "text", "exit", "system", "icon" or
 * "liveexit"), the sender's name and a content that is a string, a user or a list of users.
 */
public class Message {
    private String type;
    private String name;
    /**
     * An Object, so that a string, one user or a user list fit the same field; MessageAdapter
     * shows any of them through String.valueOf.
     */
    private Object content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
