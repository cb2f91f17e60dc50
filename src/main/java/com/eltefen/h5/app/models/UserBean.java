/*
 * Serializable LitePal record of a user profile: auth, cellphone, username, email, nickname,
 * avatar URL and last login time. Every field is a string, so no parsing or validation happens
 * here. toString lists all fields.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class UserBean extends LitePalSupport implements Serializable {

    public String auth;
    public String cellphone;
    public String username;
    public String email;
    public String nickname;
    public String head_img_url;
    public String last_login_time;

    @Override
    public String toString() {
        return "UserBean{" +
                "auth='" + auth + '\'' +
                ", cellphone='" + cellphone + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", head_img_url='" + head_img_url + '\'' +
                ", last_login_time='" + last_login_time + '\'' +
                '}';
    }
}
