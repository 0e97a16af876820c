/*
 * Reacts to package-installed broadcasts by reporting income for an advertised app. It strips the
 * data string down to the package name, looks up the matching Advert, and fills SystemSetting.IMID
 * from ConfigDAO if it is still empty. Only adverts whose id is in SystemSetting.mInstallList are
 * sent to the server through AsyncSocketClient. A reply with status 0 starts AppMonitorService for
 * that advert and deletes the downloaded file. mContext is replaced on each onReceive, and the
 * response callback uses it later.
 */
package com.dorranix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemSetting;

import java.io.File;

import org.json.JSONObject;

public class InstallReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALLED="ACTION_INSTALLED";
    Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext=context;
        String action=intent.getAction();
        if(Intent.ACTION_PACKAGE_ADDED.equals(action)){

            Toast.makeText(mContext, action, Toast.LENGTH_SHORT).show();
            // strip the "package:" prefix
            String packageName = intent.getDataString().substring(8);
            Log.i("packageName",packageName);
            Advert advert = getAdvertId(packageName);
            if(advert!=null){
                // The device id is loaded lazily from the "imei_id" config value, so the report
                // below carries it even if nothing set IMID earlier.
                if(SystemSetting.IMID.equals("")){
                    ConfigDAO cDAO = new ConfigDAO(mContext);
                    SystemSetting.IMID = cDAO.getValue("imei_id");
                }
                // Installs of adverts that are not in the install list are ignored, so a package
                // matching an advert produces a report only while its id is still listed.
                if(SystemSetting.mInstallList.contains(advert.getAdvert_id())) {//存在安装未激活列表
                    addIncome("1", "0", advert);
                }
            }
        }
    }
    /**
     * Returns whatever AdvertDAO finds for the package name; onReceive treats null as an
     * unadvertised package and does nothing.
     */
    private Advert getAdvertId(String apkname){
        AdvertDAO aDao = new AdvertDAO(mContext);
        Advert mAdvert = aDao.getAdvertByApkName(apkname);
        return mAdvert;
    }
    /**
     * Sends a single-quoted JSON-like request whose values are pasted in as raw text. For example,
     * incometype "1", incomevalue "0" and task 1 give 'type':1, 'income':0, 'infrom':1. Any other
     * task value gives infrom 2.
     */
    private void addIncome(String incometype,String incomevalue,final Advert advert){
        ConfigDAO cDAO = new ConfigDAO(mContext);
        final String USERID = SystemSetting.USERID;
        final String IMID = SystemSetting.IMID;
        int infrom = 2;
        if(advert.getAdver_task()==1){
            infrom = 1;
        }
        AsyncSocketClient client = new AsyncSocketClient();
        String[] msg = new String[2];
        msg[0] = "comapi";
        msg[1] = "{'t':3011,'c':[{'userid':'" + USERID + "', 'type':" + incometype + ", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" + IMID + "', 'infrom':" + infrom + "}]}";
        client.execute(msg);
        client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String data) {
                try {
                    JSONObject jsonobject = new JSONObject(data);
                    int status = jsonobject.getInt("status");
                    if(status == 0){//增加成功
                        AppInfoDAO appinfodao = new AppInfoDAO(mContext);
                        Intent monitorintent = new Intent(mContext, AppMonitorService.class);
                        monitorintent.setAction("MONITOR_ACTION_START");
                        monitorintent.putExtra("userid", USERID);
                        monitorintent.putExtra("imeiid",IMID);
                        monitorintent.putExtra("advert",advert);
                        mContext.startService(monitorintent);
                        //删除存根文件
                        String localFileName = advert.getAdvert_weburl().substring(advert.getAdvert_weburl().lastIndexOf('/') + 1, advert.getAdvert_weburl().length());
                        String savePathString = SystemSetting.BaseLocalPath + "/download/" + localFileName;
                        Log.i("localFileName",savePathString);
                        File file = new File(savePathString);
                        if(file.exists()){
                            file.delete();
                        }
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int error, Throwable err) {
            }
        });
    }
}
