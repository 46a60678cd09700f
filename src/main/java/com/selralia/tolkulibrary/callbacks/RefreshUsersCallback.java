package com.selralia.tolkulibrary.callbacks;

import com.selralia.tolkulibrary.database.model.TolkuUser;

import java.util.ArrayList;

/**
 * Refresh outcome; error carries only a numeric code, no text.
 */
public interface RefreshUsersCallback {

    /**
     * Success callback refresh users
     * @param users
     */
    void refreshCorrect(ArrayList<TolkuUser> users);

    /**
     * Error callback
     * @param idError
     */
    void error(int idError);

}
