/*
 * Serializable LitePal record describing one tab: its page url, on and off images, label text,
 * action and note, tied to tabs_config_id. HomeTabRsp.TabInfo carries a list of these records, and
 * toString prints every field for logging.
 */
package com.eltefen.h5.app.models;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class TabItem extends LitePalSupport implements Serializable {


    public int id;

    public int tabs_config_id;

    public String url;

    public String tab_image_on;

    public String tab_image_off;

    public String tab_text;

    public String action;

    public String note;

    @Override
    public String toString() {
        return "TabItem{" +
                "id=" + id +
                ", tabs_config_id=" + tabs_config_id +
                ", url='" + url + '\'' +
                ", tab_image_on='" + tab_image_on + '\'' +
                ", tab_image_off='" + tab_image_off + '\'' +
                ", tab_text='" + tab_text + '\'' +
                ", action='" + action + '\'' +
                ", note='" + note + '\'' +
                '}';
    }
}
