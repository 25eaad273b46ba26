/*
 * Carries the user id and token, fixed at construction and without setters, plus name, age group
 * and game id, which are filled in afterwards. ageGroup is 0 until set.
 */
package com.weldatra.sdk.cp;

/**
 * The logged-in user as the platform server reports it. Birthday and extra param stay empty
 * unless a caller sets them.
 */
public class LoginInfo {
    private String userId;
    private String token;
    private String username;
    private int ageGroup;
    private String gameId;
    /**
     * Starts as "" rather than null, and there is no setter, so callers always get a non-null
     * string.
     */
    private String birthday = "";
    private String extraParam = "";

    public LoginInfo(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(int ageGroup) {
        this.ageGroup = ageGroup;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getExtraParam() {
        return extraParam;
    }
}
