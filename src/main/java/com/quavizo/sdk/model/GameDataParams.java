/*
 * Holds one role's data for gameRole and reFreshGameData, which copy the getters into a form
 * posted to the server; game_level and op are read only by reFreshGameData.
 */
package com.quavizo.sdk.model;

/**
 * A role report: gameRole sends the role fields, reFreshGameData also game_level and op (1 enter
 * game, 2 level up).
 */
public class GameDataParams {

    private String username;
    private String token;
    /**
     * Integer, like game_level, so an unset value stays null and goes into the form as null rather
     * than "0".
     */
    private Integer serverid;
    private String servername;
    private String role_id;
    private String role_name;
    private Integer game_level;
    /**
     * Plain int, so an op that was never set is sent as "0".
     */
    private int op;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getServerid() {
        return serverid;
    }

    public void setServerid(Integer serverid) {
        this.serverid = serverid;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public Integer getGame_level() {
        return game_level;
    }

    public void setGame_level(Integer game_level) {
        this.game_level = game_level;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }
}
