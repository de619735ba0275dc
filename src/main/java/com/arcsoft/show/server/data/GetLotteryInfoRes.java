package com.arcsoft.show.server.data;

/**
 * The open lottery: the id of its weekly champion, the user's draw state (0 may draw,
 * 1 lost, 2 won and not claimed, 3 claimed) and when it closes (yyyy-MM-dd HH:mm:ss).
 */
public class GetLotteryInfoRes extends CommonRes {

    private String code;
    private int id;
    private int userdraw;
    private String expire;

    public int getId() {
        return id;
    }

    public int getUserdraw() {
        return userdraw;
    }

    public void setUserdraw(int userdraw) {
        this.userdraw = userdraw;
    }

    public String getExpire() {
        return expire;
    }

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
