package com.arcsoft.show.server.data;

import java.io.Serializable;

/**
 * The PK state of one photo: one pkstatus entry per type (m, x, w, l), and in m, w, l and x the
 * level reached in each ("0" to "3"). It travels in Intents.
 */
public class GetPhotoPKValueRes extends CommonRes {

    private String code;
    private java.util.List<PKStatusInfo> pkstatus;
    private String m;
    private String w;
    private String l;
    private String x;

    public java.util.List<PKStatusInfo> getPkstatus() {
        return pkstatus;
    }

    public String getM() {
        return m;
    }

    public String getW() {
        return w;
    }

    public String getL() {
        return l;
    }

    public String getX() {
        return x;
    }

    /**
     * The PK of one type: next "1" when it may be played now, level "0" (never played) to "3",
     * result "1" for a pass, point the last score.
     */
    public static class PKStatusInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public String type;
        public String next;
        public String level;
        public String result;
        public String point;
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
