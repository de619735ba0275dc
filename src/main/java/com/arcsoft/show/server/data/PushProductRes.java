package com.arcsoft.show.server.data;

/**
 * The recommended apps.
 */
public class PushProductRes extends CommonRes {

    private String code;
    private java.util.List<PushProductInfo> list;

    public java.util.List<PushProductInfo> getList() {
        return list;
    }

    /**
     * Each entry is decoded in place; null entries are skipped.
     */
    @Override
    public void URLDecode() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PushProductInfo item = list.get(i);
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
