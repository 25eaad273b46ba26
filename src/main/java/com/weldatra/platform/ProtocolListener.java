/*
 * Callback receiving whether the user agreed to the protocols.
 */
package com.weldatra.platform;

public interface ProtocolListener {
    void onFinish(boolean agreed);
}
