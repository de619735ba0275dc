/*
 * Carries the server's profile reply for one user as strings: the getters hand out the fields as
 * they stand, URLDecode rewrites most text fields in place, and getResCode turns the code string
 * into a number. Callers see decoded text only after URLDecode has run; before that the getters
 * return the raw values.
 */
package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The profile of the signed-in user. userid is a numeric string.
 */
public class GetUserInfoByIdRes extends CommonRes {

    /**
     * Kept as text; getResCode parses it again on each call.
     */
    private String code;
    private String userid;
    private String email;
    private String username;
    private String sex;
    private String country;
    private String state;
    private String city;
    private String address;
    private String zipcode;
    private String mobile;
    private String birthday;
    private String qq;

    public String getUserid() {
        return userid;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getSex() {
        return sex;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getQQ() {
        return qq;
    }

    /**
     * The text fields are decoded in place.
     */
    @Override
    public void URLDecode() {
        // userid, sex and code are not passed through RPCClient.URLDecode, so they keep the form
        // they had when set.
        email = RPCClient.URLDecode(email);
        username = RPCClient.URLDecode(username);
        country = RPCClient.URLDecode(country);
        state = RPCClient.URLDecode(state);
        city = RPCClient.URLDecode(city);
        address = RPCClient.URLDecode(address);
        zipcode = RPCClient.URLDecode(zipcode);
        mobile = RPCClient.URLDecode(mobile);
        birthday = RPCClient.URLDecode(birthday);
        qq = RPCClient.URLDecode(qq);
    }

    /**
     * A null or non-numeric code gives 0.
     */
    @Override
    public int getResCode() {
        int resCode = 0;
        if (code != null) {
            try {
                // parseInt does not trim, so "200" gives 200 but " 200" throws and the method
                // returns 0.
                resCode = Integer.parseInt(code);
            } catch (Exception e) {
                // The exception is printed and swallowed, so the method falls back to 0.
                e.printStackTrace();
            }
        }
        return resCode;
    }

}
