package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVUser;

/**
 * A user as a social platform describes it, before it becomes an AVUser. The AVUser's user
 * name is "&lt;sns&gt;.&lt;userId&gt;"; the nickname is the chosen user name.
 */
public class DummyUser {
    private String sns;
    private String userId;
    private String userName;
    private String userNameOriginal;
    private String avatar;
    private Integer gender;

    public void setSns(String sns) {
        this.sns = sns;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNameOriginal() {
        return userNameOriginal;
    }

    public void setUserNameOriginal(String userNameOriginal) {
        this.userNameOriginal = userNameOriginal;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * 1 male, 0 female; left unset when the platform does not tell.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    public void copyToAVUser(AVUser user) {
        user.setUsername(sns + "." + userId);
        user.put(AVConst.getPropUserNickname(), userName);
        user.put(AVConst.getPropUserNicknameOriginal(), userNameOriginal);
        user.put(AVConst.getPropUserUid(), userId);
        user.put(AVConst.getPropUserSns(), sns);
        user.put(AVConst.getPropUserAvatar(), avatar);
        if (gender != null) {
            user.put(AVConst.getPropUserGender(), gender);
        }
    }
}
