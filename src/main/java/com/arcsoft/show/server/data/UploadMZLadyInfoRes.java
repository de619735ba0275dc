package com.arcsoft.show.server.data;

/**
 * Reply to UploadMZLadyInfo; only the code is read.
 */
public class UploadMZLadyInfoRes extends CommonRes {

    private String code;

    /**
     * There are no fields to decode.
     */
    @Override
    public void URLDecode() {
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
