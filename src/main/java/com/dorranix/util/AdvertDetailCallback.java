/*
 * Reports the outcome of one asynchronous adDetail call back over the frame buffer that carried
 * the request. A Result is wrapped in an adDetail_result and sent as a reply, and an exception is
 * sent as a TApplicationException. If either write fails, the error is logged and the buffer is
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
class AdvertDetailCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.adDetail owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * Echoed in every response so the client can pair it with the request it answers.
     */
    private final int seqid;

    AdvertDetailCallback(AdvertUtil.AsyncProcessor.adDetail adDetail, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = adDetail;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    public void onComplete(Result o) {
        AdvertUtil.adDetail_result result = new AdvertUtil.adDetail_result();
        result.success = o;
        try {
            // Type 2 is Thrift's REPLY message type; the Result travels in the success field.
            this.fcall.sendResponse( this.frameBuffer, result, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // The write is not retried, so the client receives nothing for this seqid.
            this.frameBuffer.close();
        }
    }

    public void onError(Exception e) {
        new AdvertUtil.adDetail_result();
        // Type 3 is Thrift's EXCEPTION message type; only e's message text reaches the client, not
        // its class or stack trace.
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
