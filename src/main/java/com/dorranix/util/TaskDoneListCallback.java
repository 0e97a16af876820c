/*
 * Reports the outcome of one asynchronous taskDoneList call back over the frame buffer that
 * received the request. A Result is wrapped in a taskDoneList_result and written as a reply, and
 * an exception becomes a TApplicationException. If the write fails, the error is logged and the
 * frame buffer is closed.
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
class TaskDoneListCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.taskDoneList owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * Returned unchanged with the response so the client can match it to its request.
     */
    private final int seqid;

    TaskDoneListCallback(AdvertUtil.AsyncProcessor.taskDoneList taskDoneList, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = taskDoneList;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    public void onComplete(Result o) {
        AdvertUtil.taskDoneList_result result = new AdvertUtil.taskDoneList_result();
        result.success = o;
        try {
            // Message type 2 is Thrift's REPLY; the Result is carried in the success field.
            this.fcall.sendResponse( this.frameBuffer, result, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // Nothing is resent after this, so the client gets no response for this seqid.
            this.frameBuffer.close();
        }
    }

    public void onError(Exception e) {
        new AdvertUtil.taskDoneList_result();
        // Message type 3 is Thrift's EXCEPTION; only e.getMessage() reaches the client, not the
        // exception's class or stack trace.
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
