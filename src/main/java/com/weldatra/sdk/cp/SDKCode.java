/*
 * Three-way outcome passed to SdkListener: success, failure or cancellation.
 */
package com.weldatra.sdk.cp;

public enum SDKCode {
    SUCCESS,
    FAIL,
    CANCEL
}
