package com.arcsoft.show.server.data;

import com.arcsoft.show.server.RPCClient;

/**
 * The messages for all users, oldest first; id rises with each new message.
 */
public class GetMessageRes extends CommonRes {

    private String code;
    private java.util.List<Message> list;

    public java.util.List<Message> getList() {
        return list;
    }

    public static class Message {
        public int id;
        public String content;
    }

    /**
     * Each message text is decoded in place; null entries are skipped.
     */
    @Override
    public void URLDecode() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Message item = list.get(i);
                if (item != null) {
                    item.content = RPCClient.URLDecode(item.content);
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
