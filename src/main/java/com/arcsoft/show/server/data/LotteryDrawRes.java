package com.arcsoft.show.server.data;

/**
 * Holds three strings: a result code, userdraw and content. URLDecode does nothing to them, and
 * getResCode parses the code.
 */
public class LotteryDrawRes extends CommonRes {

    /**
     * There is no default here, so an unset code makes getResCode return 0, the same value as
     * ErrorCode.CANCEL.
     */
    private String code;

    private String userdraw;

    private String content;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserdraw() {
        return userdraw;
    }

    public void setUserdraw(String userdraw) {
        this.userdraw = userdraw;
    }
    
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
