/*
 * Gives read-only access to the user class name, the user column names and one more key string,
 * through static getters over private constants.
 */
package tv.dalvorio.dalvorio.avos;

public class AVConst {

    /**
     * Private, so code outside this class reads it only through getClassUser.
     */
    private static final String CLASS_USER = "_User";

    /**
     * nickname and nicknameOriginal are separate columns on the user object, each with its own
     * getter.
     */
    private static final String PROP_USER_NICKNAME = "nickname";
    private static final String PROP_USER_NICKNAME_ORIGINAL = "nicknameOriginal";
    private static final String PROP_USER_UID = "uid";
    private static final String PROP_USER_USERNAME = "username";
    private static final String PROP_USER_GENDER = "gender";
    private static final String PROP_USER_AVATAR = "avatarURL";
    private static final String PROP_USER_SNS = "sns";
    private static final String DEFAULT_PASSWORD = "defaultPassword";

    public static String getClassUser() {
        return CLASS_USER;
    }

    public static String getPropUserNicknameOriginal() {
        return PROP_USER_NICKNAME_ORIGINAL;
    }

    public static String getPropUserUid() {
        return PROP_USER_UID;
    }

    public static String getPropUserNickname() {
        return PROP_USER_NICKNAME;
    }

    public static String getPropUserUsername() {
        return PROP_USER_USERNAME;
    }

    public static String getPropUserGender() {
        return PROP_USER_GENDER;
    }

    public static String getPropUserAvatar() {
        return PROP_USER_AVATAR;
    }

    public static String getPropUserSns() {
        return PROP_USER_SNS;
    }

    public static String getDefaultPassword() {
        return DEFAULT_PASSWORD;
    }
}
