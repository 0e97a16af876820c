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
class AdvertListCallback implements AsyncMethodCallback<Result> {
    final AdvertUtil.AsyncProcessor.adList owner;
    private final AsyncProcessFunction fcall;
    private final AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
    /**
     * The client matches replies to calls by this id, so it must come from the incoming request.
     */
    private final int seqid;

    AdvertListCallback(AdvertUtil.AsyncProcessor.adList adList, AsyncProcessFunction asyncProcessFunction, AbstractNonblockingServer.AsyncFrameBuffer currentFrameBuffer, int seqId) {
        this.owner = adList;
        this.fcall = asyncProcessFunction;
        this.frameBuffer = currentFrameBuffer;
        this.seqid = seqId;
    }

    @Override
    public void onComplete(Result result) {
        AdvertUtil.adList_result result_ = new AdvertUtil.adList_result();
        result_.success = result;
        try {
            // Type 2 marks a Thrift REPLY, with the Result carried in the success field of
            // adList_result.
            this.fcall.sendResponse( this.frameBuffer, result_, (byte) 2, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            // A failed write closes the frame buffer, and no further reply is tried.
            this.frameBuffer.close();
        }
    }

    @Override
    public void onError(Exception e) {
        new AdvertUtil.adList_result();
        byte msgType = 3;
        // Type 3 marks a Thrift EXCEPTION and code 6 is INTERNAL_ERROR. Only the message text of e
        // is sent.
        TBase msg = (TBase)(new TApplicationException(6, e.getMessage()));

        try {
            this.fcall.sendResponse(this.frameBuffer, msg, msgType, this.seqid);
        } catch (Exception ex) {
            AdvertUtil.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
            this.frameBuffer.close();
        }
    }
}
