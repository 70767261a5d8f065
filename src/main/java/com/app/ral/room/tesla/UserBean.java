/*
 * Reply shape whose auth_token wraps a single key string.
 */
package com.app.ral.room.tesla;

public class UserBean {
    public AuthToken auth_token;

    public static class AuthToken {
        public String key;
    }
}
