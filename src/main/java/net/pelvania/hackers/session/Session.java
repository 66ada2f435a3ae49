/*
 * Holds an id and a key given to the constructor; only the id can be read back, and neither value
 * can be changed.
 */
package net.pelvania.hackers.session;

public class Session {
    private String id;
    private String key;

    public Session(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }
}
