/*
 * Contract for checking login state, logging in or out and sharing a movie, plus a login callback.
 */
package tv.dalvorio.dalvorio.utils;

import tv.dalvorio.dalvorio.avos.AVFXMovie;

public interface LoginStatusController {
    boolean checkLoginState();
    void tryLogin();
    void logOut();
    void share(AVFXMovie movie);

    public interface LoginCallback {
        void onLoggedIn();
    }
}
