package com.tapsdk.antiaddiction.entities.response;

/** Stand-in for the TapTap anti-addiction SDK's pay-limit answer (not rebuilt). */
public class CheckPayResult {
    public boolean status;
}
