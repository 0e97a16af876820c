/*
 * Reports the outcome of one asynchronous getLastModify call back over the frame buffer that
 * received the request. A Result is wrapped in a getLastModify_result and written as a reply, and
 * an exception is turned into a TApplicationException. If the write fails, the error is logged and
 * the connection's buffer is closed.
 */
package com.dorranix.util;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * Callback receiver for async processor
 *
 * sends the result or error back through the frame buffer,
 * tagged with the request's sequence id
 *
 */
class LastModifyCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.getLastModify owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * Sent back unchanged so the client can match the response to its request.
     */
    private final int seqid;

    LastModifyCallback(AdvertUtil.AsyncProcessor.getLastModify getLastModify, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = getLastModify;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    public void onComplete(Result o) {
        AdvertUtil.getLastModify_result result = new AdvertUtil.getLastModify_result();
        result.success = o;
        try {
            // Message type 2 is Thrift's REPLY; the Result rides in the success field.
            this.fcall.sendResponse( this.frameBuffer, result, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // Nothing is resent after a failed write; the client gets no answer for this seqid.
            this.frameBuffer.close();
        }
    }

    public void onError(Exception e) {
        new AdvertUtil.getLastModify_result();
        // Message type 3 is Thrift's EXCEPTION, and only e.getMessage() is passed on to the
        // client.
        byte msgType = 3;
        TBase msg = (TBase)(new TApplicationException(6, e.getMessage()));

        try {
            this.fcall.sendResponse(this.frameBuffer, msg, msgType, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            this.frameBuffer.close();
        }

    }
}
