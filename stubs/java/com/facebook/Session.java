// Stand-in for the Facebook SDK's Session (a sign-in service that only talks to Facebook's own
// servers). No session is active until a run's or test's own call sets or opens one for a user.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

public class Session {

    private static Session active;

    private final GraphUser user;
    private boolean opened;

    /** A session whose login has started for this user and finishes through onActivityResult. */
    public Session(GraphUser user) {
        this.user = user;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    /** Signs the user in at once, as the SDK does for a user whose login is remembered. */
    public static Session openActiveSession(GraphUser user) {
        Session session = new Session(user);
        session.opened = true;
        setActiveSession(session);
        return session;
    }

    /** The login screen's answer: an accepted login opens the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            opened = true;
        }
        return opened;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getAccessToken() {
        return opened ? "token-" + user.getId() : null;
    }

    GraphUser getUser() {
        return user;
    }
}
