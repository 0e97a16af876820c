/*
 * Reports the outcome of one asynchronous taskDone call back over the frame buffer that carried
 * the request. A Result is wrapped in a taskDone_result and sent as a reply, and an exception is
 * sent as a TApplicationException. If sending fails, the failure is logged and the buffer is
 * closed.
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
class TaskDoneCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.taskDone owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * Echoed in the response so the client can tie it to the originating request.
     */
    private final int seqid;

    TaskDoneCallback(AdvertUtil.AsyncProcessor.taskDone taskDone, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = taskDone;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    public void onComplete(Result o) {
        AdvertUtil.taskDone_result result = new AdvertUtil.taskDone_result();
        result.success = o;
        try {
            // Type 2 is Thrift's REPLY message type; the Result is placed in the success field.
            this.fcall.sendResponse( this.frameBuffer, result, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // A failed write is not retried, and no response reaches the client for this seqid.
            this.frameBuffer.close();
        }
    }

    public void onError(Exception e) {
        new AdvertUtil.taskDone_result();
        // Type 3 is Thrift's EXCEPTION message type; only e's message text is passed along to the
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
