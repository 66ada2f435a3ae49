/*
 * Keeps the current Session for a commandCenter, replacing it only when the id changes.
 */
package net.pelvania.hackers.session;

import android.content.Context;

import net.pelvania.hackers.commandCenter;

public class SessionTracker {
    private final commandCenter commandCenter;
    private final Context context;
	private Session session;

    public SessionTracker(commandCenter commandCenter) {
        this.commandCenter = commandCenter;
        context = commandCenter.getApplicationContext();
    }

    private Session createSession(String id, String key) {
		return new Session(id, key);
	}

    /**
     * A null id clears the session. A new Session is created only when there is none or the id
     * differs. The same id with a new key keeps the old Session and its key.
     */
    public void setSession(String id, String key) {
		if (id == null) {
			if (this.session != null) {
                this.session = null;
			}
		} else if (this.session == null || !id.equals(this.session.getId())) {
            this.session = createSession(id, key);
        }
    }

	public void reset(String reason) {
    }
}
