package com.symevan;

/** Hands one decoded frame to the handler off the decoder's thread. */
final class ReadDataTask implements Runnable {

    private final SwipeDataParser parser;

    private final String data;

    ReadDataTask(SwipeDataParser parser, String data) {
        this.parser = parser;
        this.data = data;
    }

    @Override
    public void run() {
        parser.handler.onParseData(data);
    }
}
