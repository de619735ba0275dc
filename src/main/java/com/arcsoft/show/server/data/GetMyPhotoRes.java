package com.arcsoft.show.server.data;

/**
 * The signed-in user's photos, whether it is on the black list ("1") and how many
 * uploads it has left.
 */
public class GetMyPhotoRes extends CommonRes {

    private String code;
    private java.util.List<PhotoInfo> list;
    private String isblack;
    private int num;

    public java.util.List<PhotoInfo> getList() {
        return list;
    }

    public String getIsblack() {
        return isblack;
    }

    public int getNum() {
        return num;
    }

    /**
     * Each photo is decoded in place; null entries are skipped.
     */
    @Override
    public void URLDecode() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PhotoInfo item = list.get(i);
                if (item != null) {
                    item.URLDecode();
                }
            }
        }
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
