/*
 * Holds one phone-binding call: the operation, the access token, the body serialized once at
 * construction, and a random UUID key. Each invocation() call rebuilds a fresh object from that
 * stored text with the same key, so repeated calls send identical content and registrationKey.
 */
package com.dorronex.sdk.cn;

import java.util.UUID;

import org.json.JSONObject;

final class NativePhoneBindingCommand {
  final String operation;
  final String idempotencyKey;
  private final String bodyJson;
  private final String accessToken;

  NativePhoneBindingCommand(String operation, JSONObject body, String accessToken) {
    if (operation == null || body == null || accessToken == null) throw new IllegalArgumentException("phone_binding_command_invalid");
    this.operation = operation;
    bodyJson = body.toString();
    this.accessToken = accessToken;
    idempotencyKey = UUID.randomUUID().toString();
  }

  JSONObject invocation() throws Exception {
    return new JSONObject()
      .put("operation", operation)
      .put("body", new JSONObject(bodyJson))
      .put("accessToken", accessToken)
      .put("registrationKey", idempotencyKey);
  }

  String frozenBody() { return bodyJson; }
}
