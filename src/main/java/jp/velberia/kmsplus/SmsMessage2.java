package jp.velberia.kmsplus;

/**
 * One SMS with the columns of the system store, as block.db and privacy.db keep it.
 */
public class SmsMessage2 {
    public long id;
    public long privacyContactId;
    public String address;
    public long date;
    public int protocol;
    public int read;
    public int status;
    public int type;
    public int replyPathPresent;
    public String body;
    public int locked;
    public int errorCode;
    public int seen;
    public String serviceCenter;
    public String contactName;
}
