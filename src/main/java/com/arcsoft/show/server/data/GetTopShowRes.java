package com.arcsoft.show.server.data;

/**
 * Wraps a list of TopShowInfo entries together with a string result code that defaults to "200".
 */
public class GetTopShowRes extends CommonRes {

    private String code = "200";
    
    private java.util.List<TopShowInfo> list;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    public java.util.List<TopShowInfo> getList() {
        return list;
    }

    public void setList(java.util.List<TopShowInfo> list) {
        this.list = list;
    }

    @Override
    public void URLDecode() {
        // Calls URLDecode on every non-null entry and skips null ones; a null list leaves nothing
        // to do.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                TopShowInfo topShowItem = list.get(i);
                if (topShowItem != null) {
                    topShowItem.URLDecode();
                }
            }
        }
    }

    @Override
    public int getResCode() {
        // An unset code stays "200" and returns 200; null or non-numeric text gives 0.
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
