/*
 * Holds the single outcome of one payment request. Whichever comes first, a matching response or a
 * cancel, sets code and releases the latch; later calls change nothing.
 */
package com.dorronex.sdk.cn;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Pure terminal state for one WeChat app-payment response. */
final class NativeWechatAppPending {
    final String transaction;
    final String prepayId;
    final long deadline;
    private final CountDownLatch done = new CountDownLatch(1);
    private String code;

    NativeWechatAppPending(String transaction, String prepayId, long deadline) {
        this.transaction = transaction;
        this.prepayId = prepayId;
        this.deadline = deadline;
    }

    /**
     * Accepts only a PayResp that arrives before the deadline and echoes both ids. For example,
     * ERR_USER_CANCEL becomes "-2", and any unlisted error code becomes "unknown".
     */
    synchronized boolean response(BaseResp response, long receivedAt) {
        if (code != null || receivedAt >= deadline || !(response instanceof PayResp)
                || !transaction.equals(response.transaction) || !prepayId.equals(((PayResp) response).prepayId)) {
            return false;
        }
        code = response.errCode == BaseResp.ErrCode.ERR_OK ? "0"
                : response.errCode == BaseResp.ErrCode.ERR_COMM ? "-1"
                        : response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "-2" : "unknown";
        done.countDown();
        return true;
    }

    synchronized void cancel() {
        if (code == null) {
            code = "unknown";
            done.countDown();
        }
    }

    /**
     * Waits only for the time left, or zero once the deadline has passed. code is read under the
     * lock because response and cancel set it from other threads.
     */
    String await() throws InterruptedException {
        done.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        synchronized (this) {
            return code != null ? code : "unknown";
        }
    }
}
