/*
 * Holds a cola prize winner's contact details and checks whether the current user may claim a
 * prize. isAwardAvailableSync runs two blocking queries, one against this class and one against
 * ColaWinner, both filtered by the current user. The nested Builder fills the name, address and
 * telephone columns, and create stamps the current user on the record without saving it.
 */
package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.List;

@AVClassName("ColaWinnerInfo")
public class AVColaWinnerInfo extends AVObject {

    public static final String COL_USER = "user";
    public static final String COL_NAME_CHS = "nameChs";
    public static final String COL_ADDRESS = "address";
    public static final String COL_TELEPHONE = "telephone";

    /**
     * Returns the prize of the user's first ColaWinner row. It returns -1 when no user is logged
     * in, when the user already has a ColaWinnerInfo record, or when no winner row exists, so a
     * claim can be submitted only once.
     */
    public static int isAwardAvailableSync() throws AVException{
        final AVUser u = AVUser.getCurrentUser();
        if (u != null) {
            AVQuery<AVColaWinnerInfo> query = AVQuery.getQuery(AVColaWinnerInfo.class);
            query.whereEqualTo("user", u);
            query.limit(1);
            List<AVColaWinnerInfo> infos = query.find();
            // An existing info record ends the check before the second query runs.
            if (infos.size() > 0) {
                return -1;
            }

            AVQuery<AVObject> winnerQ = AVQuery.getQuery("ColaWinner");
            winnerQ.whereEqualTo("user", u);
            winnerQ.limit(1);
            List<AVObject> list = winnerQ.find();
            if (list.size() != 0) {
                return list.get(0).getInt("prize");
            }
        }
        return -1;
    }

    public static class Builder {
        private AVColaWinnerInfo info;

        public Builder() {
            info = new AVColaWinnerInfo();
        }

        public Builder nameChs(String nameChs) {
            this.info.put(COL_NAME_CHS, nameChs);
            return this;
        }

        public Builder address(String address) {
            this.info.put(COL_ADDRESS, address);
            return this;
        }

        public Builder telephone(String telephone) {
            this.info.put(COL_TELEPHONE, telephone);
            return this;
        }


        /**
         * Throws IllegalArgumentException when no user is logged in. The builder keeps a single
         * instance, so repeated calls return and re-stamp the same object.
         */
        public AVColaWinnerInfo create() {
            AVUser u = AVUser.getCurrentUser();
            if (u == null) {
                throw new IllegalArgumentException("can not save winner info without a valid user");
            }
            this.info.put(COL_USER, u);
            return info;
        }
    }
}
