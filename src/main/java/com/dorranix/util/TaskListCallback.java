/*
 * Reports the outcome of one asynchronous taskList call back over the frame buffer that carried
 * the request. A Result is wrapped in a taskList_result and sent as a reply, and an exception is
 * sent as a TApplicationException. If writing fails, the error is logged and the buffer is closed.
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
class TaskListCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.taskList owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * Echoed in each response so the client can pair it with the request it answers.
     */
    private final int seqid;

    TaskListCallback(AdvertUtil.AsyncProcessor.taskList taskList, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = taskList;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    @Override
    public void onComplete(Result result) {
        AdvertUtil.taskList_result result_ = new AdvertUtil.taskList_result();
        result_.success = result;
        try {
            // Type 2 is Thrift's REPLY message type; the Result travels in the success field of
            // the wrapper.
            this.fcall.sendResponse( this.frameBuffer, result_, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // The write is not attempted again, so the client receives no answer for this seqid.
            this.frameBuffer.close();
        }
    }

    @Override
    public void onError(Exception e) {
        new AdvertUtil.taskList_result();
        // Type 3 is Thrift's EXCEPTION message type; the client gets e's message text but not its
        // class or stack trace.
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
