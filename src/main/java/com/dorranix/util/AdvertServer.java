/*
 * Makes blocking calls to the remote AdvertUtil Thrift service and turns each Result into a JSON
 * string for the caller. getInfo builds a socket, a binary protocol and a multiplexed client on
 * every call. It dispatches on the method name and closes the socket on every path through
 * finally.
 */
package com.dorranix.util;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以連線伺服器的方式直接取得TaskList等廣告資料
 *
 */
public class AdvertServer {


    /**
     * Opens a new connection for every call. Returns JSON text with "status" and "message" on
     * success, "-1" on a transport failure and "-2" on other Thrift errors, an unknown method name
     * or a params length that does not fit the method.
     */
    public static String getInfo(String MethodName,String[] params){
        TSocket transport=null;
        TBinaryProtocol protocol=null;
        String ErrorInfo="";
        transport = new TSocket(SystemSetting.NEW_SERVER_IP, SystemSetting.NEW_SERVER_PORT);
        // In milliseconds; a reply slower than this surfaces as a TTransportException and the
        // result "-1".
        transport.setTimeout(4000);
        protocol = new TBinaryProtocol(transport);
        // On a multiplexed server, "AdvertUtil" selects the service and must match the name it was
        // registered under.
        TMultiplexedProtocol mp4 = new TMultiplexedProtocol(protocol, "AdvertUtil");
        AdvertUtil.Client appAdvert = new AdvertUtil.Client(mp4);
        try {
            transport.open();

            Result rt=null;
            switch (MethodName) {
                case "adDetail":
                    // Arguments start at params[2]. params[0] and params[1] are not read here, but
                    // they still count toward the required length.
                    if (params.length == 3) {
                        rt = appAdvert.adDetail(params[2]);
                    }
                    break;

                case "taskList":
                    if (params.length == 4) {
                        // A page that is not a valid short throws NumberFormatException. Neither
                        // catch handles it, so it reaches the caller after finally closes the
                        // socket.
                        short page= Short.parseShort(params[3]);
                        rt = appAdvert.taskList(params[2], page);
                    }
                    break;

                case "adList":
                    if (params.length == 4) {
                        short page= Short.parseShort(params[3]);
                        rt = appAdvert.adList(params[2], page);
                    }
                    break;

                case "taskDone":
                    if (params.length == 4) {
                        rt = appAdvert.taskDone(params[2], params[3]);
                    }
                    break;
                case "taskDoneList":
                    if (params.length == 3) {
                        rt = appAdvert.taskDoneList(params[2]);
                    }
                    break;
                case "setAdPkgName":
                    if (params.length == 4) {
                        rt = appAdvert.setAdPkgName(params[2], params[3]);
                    }
                    break;
                case "getLastModify":
                    if (params.length == 2) {
                        rt = appAdvert.getLastModify();
                    }
                    break;
            }
            // Covers both an unknown method name and a wrong params length. Being a TException, it
            // is caught below and gives "-2".
            if (rt == null) throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, MethodName);
            transport.close();
            JSONObject json=new JSONObject();
            try {
                json.put("status",rt.status);
                // JSON text is nested as an object, so a message of {"a":1} becomes
                // "message":{"a":1}, while the text ok stays the string "ok".
                if(Decode.isJson(rt.message))json.put("message",new JSONObject(rt.message) );
                else json.put("message",rt.message);
            } catch (JSONException e) {
                // A JSON error is only printed, so the returned text may lack "message".
                e.printStackTrace();
            }
            ErrorInfo=json.toString();

        }
        catch(TTransportException ex) {
            ex.printStackTrace();
            ErrorInfo="-1";
            transport.close();

        }
        catch(TException ex) {
            ex.printStackTrace();
            ErrorInfo="-2";
            transport.close();
        }
        finally {
            transport.close();
        }
        return ErrorInfo;
    }
}
