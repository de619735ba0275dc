package com.arcsoft.show.server.data;

/**
 * One page of the weekly photo stream or of a search.
 */
public class GetPhotoRes extends CommonRes {

    private String code;
    private java.util.List<PhotoInfo> list;

    public java.util.List<PhotoInfo> getList() {
        return list;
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
