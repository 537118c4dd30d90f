/*
 * Callbacks an activity implements to follow phone sign-in progress.
 */
package ru.telrolio.mod_fb_auth;

public interface AuthFbListener {
    void setNewPhone();

    void waitFbCode();

    void sendCall();

    void authSuccess();

    String getPhoneForAuth();

    void loadFinish();
}
