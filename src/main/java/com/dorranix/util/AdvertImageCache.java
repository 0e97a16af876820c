/*
 * Downloads advertisement images over HTTP into a local cache and decodes them into bitmaps. Each
 * URL maps to one file, BaseLocalPath + "/image/" + the URL's last path segment + ".qkt", so
 * loadImage and getBitmap must derive the name the same way. loadImage fills the cache, while
 * getBitmap only reads it and never downloads.
 */
package com.dorranix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/***
 * 讀取廣告圖片,透過 http 下載並快取到手機儲存裝置
 *
 */
public class AdvertImageCache {

    /**
     * 取得網路圖片,將網路圖片下載透過 loadImage 將網圖下載到手機本地端緩存
     * @param PicUrl 網路圖片位置
     * @return 是否已快取成功
     */
    public static boolean loadImage(String PicUrl) {
        String localfileName=convertUrlToFileName(PicUrl);
        if(localfileName==null){ return false; }
        boolean loadsuc=false;
        try{
            File lfile=new File(SystemSetting.BaseLocalPath+"/image/"+localfileName+".qkt");
            // Any existing file counts as cached; its content and age are not checked, so a
            // changed image at the same URL is not fetched again.
            if(lfile.exists()){ loadsuc=true;  }//已有快取,直接使用
            else {//下載圖片
                URL url = new URL(PicUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6 * 1000);
                // Only status 200 is stored; any other code throws and is handled by the catch
                // below like a network error.
                if (conn.getResponseCode() == 200) {
                    InputStream inSream = conn.getInputStream();
                    readAsFile(inSream,new File(SystemSetting.BaseLocalPath+"/image/"+localfileName+".qkt"));
                    loadsuc=true;
                } else {
                    throw new RuntimeException("请求url失败"+url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file so a failed download is not later taken for a cached
            // image.
            File lfile=new File(SystemSetting.BaseLocalPath+"/image/"+localfileName+".qkt");
            if(lfile.exists())lfile.delete();
            loadsuc=false;
        }
       return loadsuc;
    }

    /**
     * 將inputStream,檔案匯入
     * @param inSream,inputStream
     * @param file File
     * @throws Exception 讀寫失敗時
     */
    private static void readAsFile(InputStream inSream, File file) throws Exception {
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                // Copies in 1024-byte chunks. The nested finally blocks close the output file and
                // then the input stream, even when a read or write throws.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inSream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inSream.close();
        }
    }

    private static String convertUrlToFileName(String PicUrl){
        if(!PicUrl.contains("/") || !PicUrl.contains("http")){
            return null; }
        String localfileName=PicUrl.substring(PicUrl.lastIndexOf("/")+1, PicUrl.length());
        return localfileName;
    }

    /***
     * 取得畫面需要的圖片bitmap
     * 會自動優化圖片
     * @param PicUrl 圖片網址
     * @return 圖片 bitmap,無快取時為 null
     */
    public static Bitmap getBitmap(String PicUrl){
        Bitmap bitmap=null;
        String localfileName=convertUrlToFileName(PicUrl);
        if(localfileName==null){ return null; }
        try{
            File lfile=new File(SystemSetting.BaseLocalPath+"/image/"+localfileName+".qkt");
            if(lfile.exists()){
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                // RGB_565 uses 2 bytes per pixel and keeps no alpha channel.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inInputShareable=true;
                //生成bitmap
                bitmap = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath+"/image/"+localfileName+".qkt", opts);
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
        return bitmap;
    }
}
