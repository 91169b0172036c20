/*
 * Process-wide settings held in static fields. Each field holds its default until
 * IMManager.initialize overwrites the ip, port, domain, package and app name; imRoomDomain is
 * never set there.
 */
package com.zenmelia.imsdk;

public class IMSDKConfig {
    /**
     * 此处是服务器的ip
     */
    public static String imIp = "sissi.pw";
    /**
     * 此处是服务器的xmpp端口号
     */
    public static int imPort = 5222;
    /**
     * IM域名
     */
    public static String imDomain = "sissi.pw";

    /**
     * 群聊域名
     **/
    public static String imRoomDomain = "conference.sissi.pw";

    /**
     * 包名
     */
    public static String pkg = null;

    /**
     * APP名称
     */
    public static String pkgname = null;

}
