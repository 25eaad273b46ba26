/*
 * Turns a client-side payment callback into a fixed JSON record that only reports the provider's
 * four-digit code and always says payment is not complete and still needs server reconciliation.
 * The order id and the raw map are checked first.
 */
package com.dorronex.sdk.cn;

import java.util.Map;

import org.json.JSONObject;

public final class NativeAlipayClientResult {
  private NativeAlipayClientResult() {}

  public static JSONObject redact(String nativeOrderId, Map<?, ?> raw)
      throws NativePaymentHttpClient.Failure {
    try {
      // The id must be exactly 26 characters: a first digit from 0 to 7, then 25 from the listed
      // digits and lowercase letters. A null id also goes to the catch.
      if (nativeOrderId == null || !nativeOrderId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")) {
        throw new Exception();
      }
      Object value = raw == null ? null : raw.get("resultStatus");
      // Only a String of exactly four digits is kept. A null map, a missing key, a number or
      // "60001" all become "unknown".
      String code =
          value instanceof String && ((String) value).matches("[0-9]{4}") ? (String) value : "unknown";
      return new JSONObject()
          .put("native_order_id", nativeOrderId)
          .put("provider_key", "alipay")
          .put("source", "client")
          .put("verification", "unverified")
          .put("provider_code", code)
          .put("status", "requires_server_reconciliation")
          .put("payment_completed", false)
          .put("fulfillment_authorized", false);
    } catch (Exception exception) {
      // Every failure, including a JSON error, becomes the same Failure code, so callers never see
      // the cause.
      throw new NativePaymentHttpClient.Failure("payment_result_invalid");
    }
  }
}
