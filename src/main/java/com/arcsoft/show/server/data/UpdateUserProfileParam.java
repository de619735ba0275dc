/*
 * Holds a request to update the user's profile. Setters fill the fields one at a time, then
 * URLEncode rewrites each text field in place, so it belongs after the last setter. A second call
 * would pass the already encoded text through the encoder again.
 */
package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The whole profile of the signed-in user, sent back with the changed field. It is sent without
 * appkey.
 */
public class UpdateUserProfileParam extends CommonParam {

    /**
     * An int, so URLEncode leaves it out.
     */
    private int userid;
    private String username;
    private String access_token;
    private String sex;
    private String country;
    private String state;
    private String city;
    private String region;
    private String address;
    private String zipcode;
    private String mobile;
    private String birthday;
    private String qq;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    /**
     * Stores into mobile, which URLEncode encodes like the other text fields.
     */
    public void setMoblie(String mobile) {
        this.mobile = mobile;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setQQ(String qq) {
        this.qq = qq;
    }

    /**
     * The text fields are URL-encoded in place; appkey is sent as it is.
     */
    public void URLEncode() {
        // Each text field is replaced by its encoded form; a setter called after this stores raw
        // text beside encoded text.
        username = RPCClient.URLEncode(username);
        access_token = RPCClient.URLEncode(access_token);
        sex = RPCClient.URLEncode(sex);
        country = RPCClient.URLEncode(country);
        state = RPCClient.URLEncode(state);
        city = RPCClient.URLEncode(city);
        region = RPCClient.URLEncode(region);
        address = RPCClient.URLEncode(address);
        zipcode = RPCClient.URLEncode(zipcode);
        mobile = RPCClient.URLEncode(mobile);
        birthday = RPCClient.URLEncode(birthday);
        qq = RPCClient.URLEncode(qq);
    }
}
