package com.dorranix.util;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以連線伺服器的方式送出comapi請求 {'t':代碼,'c':[{...}]}
 *
 */
public class ComApiServer {


    /**
     * Sends params[1], the whole request text, to the multiplexed service "ComApi" over a new
     * connection. The first argument is ignored. Returns JSON text with "status" and "message" on
     * success, "-1" on a transport failure and "-2" on any other failure; never null.
     */
    public static String getInfo(String MethodName,String[] params){
        TSocket transport=null;
        TBinaryProtocol protocol=null;
        String ErrorInfo="";
        transport = new TSocket(SystemSetting.NEW_SERVER_IP, SystemSetting.NEW_SERVER_PORT);
        transport.setTimeout(4000);
        protocol = new TBinaryProtocol(transport);
        TMultiplexedProtocol mp4 = new TMultiplexedProtocol(protocol, "ComApi");
        ComApi.Client comApi = new ComApi.Client(mp4);
        try {
            transport.open();

            Result rt = comApi.getInfo(params[1]);
            transport.close();
            JSONObject json=new JSONObject();
            json.put("status",rt.status);
            if(Decode.isJson(rt.message))json.put("message",new JSONObject(rt.message) );
            else json.put("message",rt.message);
            ErrorInfo=json.toString();

        }
        catch(TTransportException ex) {
            ex.printStackTrace();
            ErrorInfo="-1";
            transport.close();

        }
        catch(TException | JSONException | RuntimeException ex) {
            ex.printStackTrace();
            ErrorInfo="-2";
            transport.close();
        }
        return ErrorInfo;
    }
}
