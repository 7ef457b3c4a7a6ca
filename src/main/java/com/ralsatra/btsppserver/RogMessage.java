/*
 * Immutable pair of a direction label ("RX" or "TX" in MainActivity) and message text, shown as
 * one list row.
 */
package com.ralsatra.btsppserver;

public class RogMessage {
    private final String mDirection;
    private final String mMessage;

    public RogMessage(String direction, String message) {
        mDirection = direction;
        mMessage = message;
    }

    public String getDirection() { return mDirection; }
    public String getMessage() { return mMessage; }

}
