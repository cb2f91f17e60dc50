/*
 * Tab configuration response. It adds a TabInfo, holding id, version, merchantId, note, login_url
 * and the TabItem list, to BackModel's code and msg.
 */
package com.eltefen.h5.app.models.response;

import com.eltefen.h5.app.models.TabItem;

import java.util.ArrayList;

public class HomeTabRsp extends BackModel {

    public TabInfo data;

    @Override
    public String toString() {
        // This prints only data and omits the inherited code and msg.
        return "HomeTabRsp{" +
                "data=" + data +
                '}';
    }

    public static class TabInfo {
        public int id;
        public String version;
        public String merchantId;
        public String note;
        public String login_url;
        public ArrayList<TabItem> tabs;

        @Override
        public String toString() {
            // login_url is not included in this string.
            return "TabInfo{" +
                    "id=" + id +
                    ", version='" + version + '\'' +
                    ", merchantId='" + merchantId + '\'' +
                    ", note='" + note + '\'' +
                    ", tabs=" + tabs +
                    '}';
        }
    }
}
