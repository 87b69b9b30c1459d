package com.zalbevia.picoio.hardware;

public interface PicoConnectorListener
{
    void onConnectSuccess(Pico pico);

    void onConnectFail(PicoError error);

    // The link to a connected Pico was lost.
    void onDisconnect(Pico pico);
}
