package com.tapsdk.antiaddiction.entities.response;

/** Stand-in for the TapTap anti-addiction SDK's payment report answer (not rebuilt). */
public class SubmitPayResult {
}
