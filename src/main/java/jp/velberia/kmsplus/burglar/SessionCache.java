package jp.velberia.kmsplus.burglar;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import jp.velberia.kmsplus.anti.AppUtils;

/**
 * 命令获取后会话信息缓存
 */
public class SessionCache {
    /**
     * 单例
     */
    private static SessionCache sessions = null;

    /**
     * 双层的会话状态列表，第一层为电话号码，第二层为设置名称
     */
    private HashMap<String, HashMap<String, Object>> sessionMap = null;

    /**
     * 默认构造函数
     */
    private SessionCache() {
        sessionMap = new HashMap<String, HashMap<String, Object>>();
    }

    /**
     * 查找号码对应的会话。因为联系人号码可能是不规则的，仅获取匹配的会话，且仅获取首个匹配值
     * @param number 电话号码
     * @return 会话信息
     */
    private HashMap<String, Object> findSessionMap(String number) {
        HashMap<String, Object> session = null;
        for (String sessionNumber : sessionMap.keySet()) {
            // Substring match in either direction, so "9012345678" and "+819012345678" find the
            // same session. Among several matches, which one wins depends on HashMap iteration
            // order.
            if (-1 != sessionNumber.indexOf(number) || -1 != number.indexOf(sessionNumber)) {
                session = sessionMap.get(sessionNumber);
                break;
            }
        }
        return session;
    }

    public synchronized static SessionCache getInstance() {
        if (sessions == null) {
            sessions = new SessionCache();
        }
        return sessions;
    }

    /**
     * 设置一个新的长字符串值。如果会话为空，则会自动新建的。
     * @param number 电话号码
     * @param name 设置名称
     * @param strValue 设置值
     */
    private void putString(String number, String name, String strValue) {
        // Not synchronized itself; it is only called from parseSessionLog, which holds the lock.
        HashMap<String, Object> session = findSessionMap(number);
        // Keys are stored lowercase, so lookups are case-insensitive.
        name = name.toLowerCase(Locale.ENGLISH);

        // 创建一个新的会话
        if (session == null) {
            session = new HashMap<String, Object>();
            sessionMap.put(number, session);
        }
        session.put(name, strValue);
    }

    /**
     * 获取一个整型值
     * @param number 电话号码
     * @param name 设置名称
     * @return 整型值
     */
    public int getInt(String number, String name) {
        synchronized(this) {
            HashMap<String, Object> session = findSessionMap(number);
            name = name.toLowerCase(Locale.ENGLISH);

            if (session == null) {
                // 4 is the default for both a missing session and a missing setting; setInt and
                // setDefault also fall back to it.
                return 4;
            }

            Integer intValue = (Integer)session.get(name);
            return (intValue==null)?4:intValue;
        }
    }

    /**
     * 设置一个整型值。如果会话为空，则会自动新建
     * @param number 电话号码
     * @param name 设置名称
     * @param strValue 设置值
     */
    public void setInt(String number, String name, String strValue) {
        synchronized(this) {
            HashMap<String, Object> session = findSessionMap(number);
            name = name.toLowerCase(Locale.ENGLISH);

            // 创建一个新的会话
            if (session == null) {
                session = new HashMap<String, Object>();
                sessionMap.put(number, session);
            }

            int intValue = 4;
            try
            {
                // A non-numeric, empty or out-of-range value stores 4 instead of throwing.
                intValue = Integer.valueOf(strValue).intValue();
            }
            catch(Exception e)
            {
            }

            session.put(name, intValue);
        }
    }

    /**
     * 获取一个字符串值
     * @param number 电话号码
     * @param name 设置名称
     * @return 字符串值
     */
    public String getString(String number, String name) {
        synchronized(this) {
            HashMap<String, Object> session = findSessionMap(number);
            name = name.toLowerCase(Locale.ENGLISH);

            if (session == null) {
                return null;
            }

            String strValue = (String)session.get(name);
            return (strValue==null)?null:strValue;
        }
    }

    /**
     * 设置缺省的值
     * @param number 电话号码
     * @param name 设置名称
     */
    public synchronized void setDefault(String number, String name) {
        setInt(number, name, String.valueOf(4));
    }

    /**
     * 将一条短信命令消息转换成会话信息
     * @param sender 发送号码
     * @param message 短信信息
     */
    public void parseSessionLog(String sender, String message) {
        synchronized(this) {
            sender = AppUtils.formatPhoneNumber(sender);
            // The whole message is lowercased, so names and coordinates are stored lowercase and
            // the "Locate" test must ignore case.
            message = message.toLowerCase(Locale.ENGLISH);

            // split keeps a leading empty part but drops trailing ones. "#name#1" gives ["",
            // "name", "1"], three parts; "#locate#2#35.6#139.7" gives five.
            String[] splitParts = message.split("#");
            if (splitParts != null) {
                if (splitParts.length == 3) {
                    String name = splitParts[1];
                    String strValue = splitParts[2];
                    setInt(sender, name, strValue);
                    Log.d("BurglarSession", sender + "," + name + "," + strValue);
                } else if ((splitParts.length == 5) && (AppUtils.startsWithIgnoreCase(splitParts[1], "Locate"))) {
                    String name = splitParts[1];
                    String strValue = splitParts[2];
                    setInt(sender, name, strValue);
                    putString(sender, "gps_lat", splitParts[3]);
                    putString(sender, "gps_lon", splitParts[4]);
                    Log.d("BurglarSession", sender + "," + name + ","  + strValue + "," + splitParts[3] + "," + splitParts[4]);
                }
            }
        }
    }
}
