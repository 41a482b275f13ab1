package app.login;

import app.comment.ContainerActivity;

import com.callevex.moyu.LoginActivity;

/**
 * Runs once the hall login is through. It is called on the socket thread with the activity held
 * at that time: the login screen on a first login, the main screen after a reconnect.
 */
public class LoginInitHelper {
    public static final LoginInitHelper instance = new LoginInitHelper();
    public static LoginInitHelper getInstance() {
        return instance;
    }

    /**
     * Closes the login screen, which the main screen replaces. Any other activity stays.
     */
    public void init(ContainerActivity activity) {
        if (activity instanceof LoginActivity) {
            activity.runOnUiThread(activity::finish);
        }
    }
}
