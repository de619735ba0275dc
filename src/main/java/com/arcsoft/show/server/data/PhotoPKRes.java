package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The outcome of one PK level (1 city, 2 province, 3 nation): pkresult "1" is a pass,
 * point the share of photos beaten. It travels in Intents.
 */
public class PhotoPKRes extends CommonRes {

    private String code;
    private String level;
    private String pkresult;
    private int point;
    private String city;
    private String province;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPkresult() {
        return pkresult;
    }

    public void setPkresult(String pkresult) {
        this.pkresult = pkresult;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    /**
     * The two place names are decoded in place.
     */
    @Override
    public void URLDecode() {
        city = RPCClient.URLDecode(city);
        province = RPCClient.URLDecode(province);
    }

    /**
     * A null or non-numeric code gives 0.
     */
    @Override
    public int getResCode() {
        int resCode = 0;
        if (code != null) {
            try {
                resCode = Integer.parseInt(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resCode;
    }

}
