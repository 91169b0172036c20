/*
 * IMManager is the single public entry point of the SDK, reached through a lazily created
 * singleton. initialize reads the "imdomain" meta-data from the host app's manifest. It copies the
 * given server ip and port, that domain, the package name and the app label into IMSDKConfig's
 * static fields, then starts ImPacketListenerService. closeIM goes the other way: it logs the user
 * off, clears the connection's default listener and stops that service. It reads the running
 * service's instance, so it belongs after a successful initialize.
 */
package com.zenmelia.imsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;

/**
 * 功能描述：对外的IM接口管理
 */


public class IMManager {

    /**
     * Created on first use in getInstance, with a second null check under the class lock so racing
     * threads build only one instance.
     */
    private static IMManager instance;

    /**
     * @return 返回IM管理类实例
     */
    public static IMManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (IMManager.class) {
                if (instance == null) {
                    instance = new IMManager();
                }
            }
            return instance;
        }

    }

    /**
     * @param context 上下文
     * @param ip      服务器地址
     * @param port    服务器端口
     * @return 初始化结果
     * @description 初始化IM配置并开启监听服务
     */

    public IMResult initialize(Context context, String ip, int port) {

        IMResult mresult = null;
        //必须依赖于manifast 例如  <meta-data android:name="imdomain" android:value="sissi.pw"/>

        try {
            String pkg = context.getApplicationContext().getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    pkg, PackageManager.GET_META_DATA);
            String imdomain = null;

            //这里获取manifast里面的信息
            if (info.metaData != null) {
                if (info.metaData.get("imdomain") != null) {
                    imdomain = info.metaData.get("imdomain").toString();
                }

                //设置服务器地址和端口
                IMSDKConfig.imIp = ip;
                IMSDKConfig.imPort = port;

                //获取im通信域名
                IMSDKConfig.imDomain = imdomain;

                //获取app包名
                IMSDKConfig.pkg = pkg;

                //获取app名称
                IMSDKConfig.pkgname = (String) context.getPackageManager()
                        .getApplicationLabel(info);

                //开启监听服务
                Intent intent = new Intent(context, ImPacketListenerService.class);
                context.startService(intent);

            }
            // Reached only when the package lookup succeeded; null and "" both count as missing.
            if (TextUtils.isEmpty(imdomain)) {
                mresult = IMResult.noImdomainResult();
                return mresult;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mresult = new IMResult(false, e.getMessage());
            return mresult;
        }

        // Success requires meta-data that holds a non-empty imdomain, by which point the listener
        // service has been started.
        mresult = IMResult.successResult();
        return mresult;
    }

    /**
     * 关闭聊天
     */
    public void closeIM()
    {
        // Logs off first, while the connection is still live, then detaches the default listener,
        // and stops the service last.
        IMUserOperate.getInstance().logoff();
        //设置初始化监听为空
        ImPacketListenerService.getInstance().getMconnection().cleaninitDefalutListener();
        //关闭监听服务
        Intent intent = new Intent(
                ImPacketListenerService.getInstance().getApplicationContext(),
                ImPacketListenerService.class);
        ImPacketListenerService.getInstance().getApplicationContext().stopService(
                intent);
    }


}
