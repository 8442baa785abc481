// Stands in for the LeanCloud SDK's AVUser: a row of the backend's user class, and the signed-in
// user of this app.
package com.avos.avoscloud;

@AVClassName("_User")
public class AVUser extends AVObject {

    private static volatile AVUser sCurrentUser;

    private String password;

    public static AVUser getCurrentUser() {
        return sCurrentUser;
    }

    public static void logOut() {
        sCurrentUser = null;
    }

    /**
     * Throws when no user has that name or the password is not the one it signed up with.
     */
    public static AVUser logIn(String username, String password) throws AVException {
        AVUser user = AVBackend.logIn(username, password);
        sCurrentUser = user;
        return user;
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Throws when the name is missing or already taken. The new user becomes the current user.
     */
    public void signUp() throws AVException {
        AVBackend.signUp(this, password);
        sCurrentUser = this;
    }
}
