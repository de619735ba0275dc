package com.arcsoft.show.server.data;

/**
 * Carries only a string result code. URLDecode does nothing, and getResCode returns the parsed
 * code, or 0 when code is null or not numeric.
 */
public class UpdateLotteryDrawRes extends CommonRes {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    @Override
    public void URLDecode() {
    }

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
