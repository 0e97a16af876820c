/*
 * Background thread that picks the next window of lock-screen adverts from
 * BaiLockService.sLockAllAdvertList, starting one past SystemSetting.startlevel. It chooses one of
 * three selectors, depending on whether every advert fits in showAdNum and whether the window runs
 * past the end of the map. Each selector returns map keys in reverse of the order it collected
 * them. Type-3 adverts are kept only when more than an hour has passed since sInmobiShowTime and
 * getInmobi succeeds. run then loads each advert by id into sLockAdvertIdList and sLockAdvertList
 * and preloads its cover image. sThreadisFinish is cleared at the start and set again once both
 * lists are replaced.
 */
package com.dorranix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.util.AdvertImageCache;
import com.dorranix.util.SystemSetting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LockInitThread extends Thread{
    private static final String TAG = LockInitThread.class.getName();
    Context mContext;

    public LockInitThread(Context mContext){
        this.mContext = mContext;
    }


    @Override
    public void run() {
        BaiLockService.sThreadisFinish = false;
        // The window starts at the position after the last one shown and wraps to 0 at the end.
        // For example, with 5 adverts and startlevel 4, start becomes 5 and is reset to 0.
        int start = SystemSetting.startlevel+1;
        if(start == BaiLockService.sLockAllAdvertList.size()){
            start = 0;
        }
        Log.i(TAG, start + ":start" + BaiLockService.sLockAllAdvertList.size()+"|"+SystemSetting.showAdNum);
        // With an empty map, both lists are replaced by empty ones and the flag is set, so readers
        // see no adverts instead of stale ones.
        if(BaiLockService.sLockAllAdvertList.size() != 0){
            List<String> tempadverList;
            // Example with showAdNum 4: 3 adverts use PropertyOne (all of them, rotated). With 10
            // adverts, start 3 gives 3+4=7<10 and uses PropertyTwo (positions 3 to 6). With 10
            // adverts, start 8 uses PropertyThree (positions 8, 9, 0, 1).
            if(BaiLockService.sLockAllAdvertList.size()<=SystemSetting.showAdNum){
                tempadverList = getLockAdvertPropertyOne(BaiLockService.sLockAllAdvertList, start);
            }else{
                if(start+SystemSetting.showAdNum<BaiLockService.sLockAllAdvertList.size()){
                    tempadverList = getLockAdvertPropertyTwo(BaiLockService.sLockAllAdvertList, start);
                }else{
                    tempadverList = getLockAdvertPropertyThree(BaiLockService.sLockAllAdvertList, start);
                }
            }
            // New lists are assigned rather than the old ones cleared, so code still holding the
            // previous lists keeps their old contents.
            BaiLockService.sLockAdvertIdList = new ArrayList<String>();
            BaiLockService.sLockAdvertList = new ArrayList<Advert>();
            AdvertDAO aDao = new AdvertDAO(mContext);
            for(int i = 0;i<tempadverList.size();i++){
                // Ids with no stored advert are dropped from both lists together, which keeps
                // sLockAdvertIdList and sLockAdvertList aligned by index.
                Advert advert = aDao.getAdvertById(tempadverList.get(i));
                if(advert!=null){
                    Log.i(TAG, advert.getAdvert_id() + "|" + advert.getAdvert_name());
                    BaiLockService.sLockAdvertIdList.add(tempadverList.get(i));
                    BaiLockService.sLockAdvertList.add(advert);
                    String image = advert.getAdvert_cover_logo();
                    // Only the file name of the cover logo is kept and appended to
                    // SERVICE_ALIYUN_IMAGE_URL before the image is loaded into AdvertImageCache.
                    image = image.substring(image.lastIndexOf("/") + 1);
                    String logurl = SystemSetting.SERVICE_ALIYUN_IMAGE_URL+image;
                    AdvertImageCache.loadImage(logurl);
                }
            }
            BaiLockService.sThreadisFinish = true;
        }else{
            BaiLockService.sThreadisFinish = true;
            BaiLockService.sLockAdvertIdList = new ArrayList<String>();
            BaiLockService.sLockAdvertList = new ArrayList<Advert>();
        }
    }


    /**
     * Collects every advert, rotated to begin at start, by making two passes over the map's
     * iteration order: positions start..size-1, then 0..start-1. For example, size 4 and start 1
     * collect positions 1,2,3,0, which the method returns as 0,3,2,1.
     */
    private List<String> getLockAdvertPropertyOne(Map<String, Advert> currentAdlist, int start) {
        List<String> adverList = new ArrayList<String>();
        int i = 0;
        int start1 = start;
        int end1 = currentAdlist.size();
        int start2 = 0;
        int end2 = start;
        ArrayList<String> tempAdvert = new ArrayList<String>();
        Iterator<Map.Entry<String,Advert>> iter = currentAdlist.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String,Advert> entry = iter.next();
            Advert ad = entry.getValue();
            String key = entry.getKey();
            if (i >= start1 && i < end1) {
                if (ad.getAdvert_type() == 3) {
                    // 3600000 ms is one hour. Within that hour after sInmobiShowTime, a type-3
                    // advert is neither added nor fetched and is simply passed over.
                    if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime > 3600000l) {
                        boolean result = getInmobi(ad);
                        if (result == true) {
                            tempAdvert.add(key);
                        } else {
                            // The counter is advanced here because continue skips the shared i++
                            // below; without it every later advert would be matched against the
                            // wrong position.
                            i++;
                            continue;
                        }
                    }
                } else {
                    tempAdvert.add(key);
                }

            }
            i++;
        }
        i = 0;
        Iterator<Map.Entry<String,Advert>> iter1 = currentAdlist.entrySet().iterator();

        while (iter1.hasNext()) {
            Map.Entry<String,Advert> entry = iter1.next();
            String key = entry.getKey();
            Advert ad = entry.getValue();

            if (i >= start2 && i < end2) {
                if (ad.getAdvert_type() == 3) {
                    if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime > 3600000l) {
                        boolean result = getInmobi(ad);
                        if (result == true) {
                            tempAdvert.add(key);
                        } else {
                            i++;
                            continue;
                        }
                    }
                } else {
                    tempAdvert.add(key);
                }

            }
            i++;
        }
        // Reverses the collected keys so the last one collected comes first in the returned list.
        for(int j=tempAdvert.size()-1;j>=0;j--){
            adverList.add(tempAdvert.get(j));
        }
        return adverList;
    }

    /**
     * Collects positions start..start+showAdNum-1 in one pass, applying the same type-3 rule. The
     * caller only uses it when that range ends before the map does.
     */
    private List<String> getLockAdvertPropertyTwo(Map<String, Advert> currentAdlist, int start) {
        List<String> adverList = new ArrayList<String>();
        int size = currentAdlist.size();
        int i = 0;
        int end = start + SystemSetting.showAdNum;
        System.out.println("start:" + start + "|end: " + end);
        ArrayList<String> tempAdvert = new ArrayList<String>();
        Iterator<Map.Entry<String,Advert>> iter = currentAdlist.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,Advert> entry = iter.next();
            String key = entry.getKey();
            Advert ad = entry.getValue();
            if (i >= start && i < end) {
                if (ad.getAdvert_type() == 3) {
                    if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime > 3600000l) {
                        boolean result = getInmobi(ad);
                        if (result == true) {
                            tempAdvert.add(key);
                        } else {
                            i++;
                            continue;
                        }
                    }
                } else {
                    tempAdvert.add(key);
                }

            } else if (i >= end) {
                // Positions past the window cannot match any more, so iteration stops early.
                break;
            }
            i++;
        }
        for(int j=tempAdvert.size()-1;j>=0;j--){
            adverList.add(tempAdvert.get(j));
        }
        return adverList;
    }

    /**
     * Collects a window that wraps: positions start..size-1, then 0..end2-1. For example, size 10,
     * start 8 and showAdNum 4 give end2 = 8+4-10 = 2, so positions 8, 9, 0 and 1.
     */
    private List<String> getLockAdvertPropertyThree(Map<String, Advert> currentAdlist, int start) {
        List<String> adverList = new ArrayList<String>();
        int i = 0;
        int start1 = start;
        int end1 = currentAdlist.size();
        int start2 = 0;
        int end2 = start + SystemSetting.showAdNum - currentAdlist.size();
        ArrayList<String> tempAdvert = new ArrayList<String>();
        Iterator<Map.Entry<String, Advert>> iter = currentAdlist.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Advert> entry = iter.next();
            String key = entry.getKey();

            if (i >= start1 && i < end1) {
                if (entry.getValue().getAdvert_type() == 3) {
                    if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime > 3600000l) {
                        boolean result = getInmobi(entry.getValue());
                        if (result == true) {
                            tempAdvert.add(key);
                        } else {
                            i++;
                            continue;
                        }
                    }
                } else {
                    tempAdvert.add(key);
                }

            }
            i++;
        }
        i = 0;
        Iterator<Map.Entry<String, Advert>> iter1 = currentAdlist.entrySet().iterator();

        while (iter1.hasNext()) {
            Map.Entry<String, Advert> entry = iter1.next();
            String key = entry.getKey();

            if (i >= start2 && i < end2) {
                if (entry.getValue().getAdvert_type() == 3) {
                    if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime > 3600000l) {
                        boolean result = getInmobi(entry.getValue());
                        if (result == true) {
                            tempAdvert.add(key);
                        } else {
                            i++;
                            continue;
                        }
                    }
                } else {
                    tempAdvert.add(key);
                }

            }
            i++;
        }
        for(int j=tempAdvert.size()-1;j>=0;j--){
            adverList.add(tempAdvert.get(j));
        }
        return adverList;
    }

    /**
     * If a type-3 offer was fetched less than an hour ago (sInmobiInitTime), returns true without
     * a request and keeps the advert's stored fields. Otherwise it POSTs the device's ANDROID_ID
     * with ct=wifi. When a usable offer comes back, it stores the offer and rewrites the advert.
     */
    private boolean getInmobi(Advert advert){
        boolean result = false;
        if(System.currentTimeMillis()-SystemSetting.sInmobiInitTime<3600000l){
            Log.i(TAG,"已经取得INMOBI广告");
            result = true;
        }else{
            String urlstr="http://webserv.app.example/slock/in";
            String androidid =  Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String param = "id="+androidid+"&ct="+"wifi";
            Log.i("id",urlstr+"?"+param);
            HttpURLConnection conn = null;
            try{
                URL mURL = new URL(urlstr);
                conn = (HttpURLConnection)mURL.openConnection();
                conn.setRequestMethod("POST");
                // The read times out after 5 s and the connect after 10 s; either timeout ends in
                // the catch and returns false.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                conn.setDoOutput(true);

                OutputStream out = conn.getOutputStream();
                out.write(param.getBytes());
                out.flush();
                out.close();
                int responseCode = conn.getResponseCode();
                if(responseCode == 200){

                    InputStream is = conn.getInputStream();
                    String state = getStringFromInputStream(is);
                    JSONObject json = new JSONObject(state);
                    Log.i("state", json.toString());
                    // A reply with fewer than six top-level keys counts as no offer: the advert's
                    // web url is cleared and saved, and the advert is left out.
                    if(json.names().length()<6){
                        advert.setAdvert_weburl("");
                        AdvertDAO aDAO = new AdvertDAO(mContext);
                        aDAO.updateAdvert(advert);
                        result = false;
                    }else{

                        String screenshotsUrl = json.getString("screenshotsUrl");//截屏图片地址
                        Log.i("state",screenshotsUrl);
                        // org.json getString throws for a missing key instead of returning null,
                        // so an incomplete offer reaches the catch and returns false.
                        if(screenshotsUrl!=null){
                            String landingURL = json.getString("landingURL");//跳转链接

                            String description = json.getString("description");//应用描述
                            String namespace = json.getString("namespace");
                            String contextCode = json.getString("contextCode");
                            // The fetch time is written both to SystemSetting and to shared
                            // preferences along with the offer fields, which starts the one-hour
                            // reuse window in getInmobi.
                            SystemSetting.sInmobiInitTime = System.currentTimeMillis();
                            SharedPreferences settings = mContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong("sInmobiInitTime",SystemSetting.sInmobiInitTime);
                            editor.putString("inmobi_screenshotsUrl", screenshotsUrl);
                            editor.putString("inmobi_landingURL", landingURL);
                            editor.putString("inmobi_description", description);
                            editor.putString("inmobi_namespace", namespace);
                            editor.putString("inmobi_contextCode", contextCode);
                            editor.commit();

                            // Keeps element 1 of the comma-split image list and appends the
                            // screenshot url. For example, ",x,y" becomes ",x,<screenshotsUrl>". A
                            // list with fewer than two elements throws and the method returns
                            // false.
                            String[] imagelist = advert.getAdvert_imagelist().split(",");
                            advert.setAdvert_imagelist(","+imagelist[1]+","+screenshotsUrl);
                            advert.setAdvert_weburl(landingURL);
                            advert.setAdvert_introduction(description);
                            // namespace and contextCode are stored together in the task
                            // specification, joined by "|".
                            String taskstr = namespace+"|"+contextCode;
                            advert.setAdvert_candy_task_specification(taskstr);
                            Log.i(TAG,"从服务器取得INMOBI广告");
                            AdvertDAO aDAO = new AdvertDAO(mContext);
                            aDAO.updateAdvert(advert);
                            Log.i(TAG,"保存广告信息");
                            result = true;
                            // The result of the image preload is only logged; the advert is
                            // already saved and result is already true.
                            if(AdvertImageCache.loadImage(screenshotsUrl)){
                                Log.i(TAG,"获取广告图片");
                            }
                        }else{
                            advert.setAdvert_weburl("");
                            AdvertDAO aDAO = new AdvertDAO(mContext);
                            aDAO.updateAdvert(advert);
                            result = false;
                        }

                    }
                }else{
                    Log.i("state","访问失败"+responseCode);
                    result = false;
                }
            }catch (Exception e) {
                e.printStackTrace();
                result = false;
            }finally{
                if(conn!=null){
                    conn.disconnect();
                }
            }

        }
        return result;

    }

    /**
     * Reads the whole stream in 1024-byte chunks, closes it, and decodes the bytes with the
     * platform default charset via ByteArrayOutputStream.toString().
     */
    private String getStringFromInputStream(InputStream is)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 把输入流的内容写到输出流中.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString();// 将 ByteArrayOutputStream 的数据转化为字符串.
        os.close();
        return state;
    }

}
