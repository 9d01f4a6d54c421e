package com.mitetor.Bean;

/**
 * The account the ULU server signed in: its id and the session token.
 */
public class ULUUser {
    private final String uid;
    private final String token;

    public ULUUser(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
