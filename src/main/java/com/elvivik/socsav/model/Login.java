package com.elvivik.socsav.model;

/**
 * The e-mail and password typed on the TGT login screen, held until they go into the sign-in body.
 */
public class Login {

    private String userName;
    private String password;

    public Login() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
