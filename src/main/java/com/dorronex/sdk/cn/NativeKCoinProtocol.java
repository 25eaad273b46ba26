package com.dorronex.sdk.cn;

import com.dorronex.sdk.bridge.StrictIsoClock;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The K币 wallet page: {owner, scale, wallet{available, paid, bonus, debt} | null, entries[{id,
 * bucket, reason, amount, balance_after, debt_delta, debt_after, created_at}], next_cursor}.
 * Amounts are integer strings in units of 10^-scale; next_cursor is the last entry's id, asked for
 * as before_id.
 */
public final class NativeKCoinProtocol {
    private static final String AMOUNT = "0|-?[1-9][0-9]{0,29}";

    private NativeKCoinProtocol() {}

    /** A page cursor: JSON null for the first page, or an entry id safe to put in a query. */
    public static boolean cursor(Object value) {
        return value == JSONObject.NULL || value instanceof String && ((String) value).matches("[A-Za-z0-9_-]{1,64}");
    }

    /**
     * Returns a copy of a page that belongs to owner and follows cursor, with the same keys, so the
     * copy validates again; anything else throws.
     */
    public static JSONObject validate(JSONObject data, NativeAccountHttpClient.Config config, String owner,
            String cursor) throws Exception {
        Object scale = data.opt("scale");
        Object wallet = data.opt("wallet");
        JSONArray entries = data.getJSONArray("entries");
        Object next = data.opt("next_cursor");
        if (data.length() != 5 || owner == null || !owner.matches("u_[0-7][0-9a-hjkmnp-tv-z]{25}")
                || !owner.equals(data.opt("owner")) || !(scale instanceof Integer) || (Integer) scale < 0
                || (Integer) scale > 8 || !cursor(cursor == null ? JSONObject.NULL : cursor) || !cursor(next)
                || entries.length() > 50 || (wallet != JSONObject.NULL && !(wallet instanceof JSONObject))
                || (wallet == JSONObject.NULL && (entries.length() > 0 || next != JSONObject.NULL))) {
            throw new IllegalArgumentException("kcoin_page_invalid");
        }
        JSONObject copy = new JSONObject().put("owner", owner).put("scale", scale).put("next_cursor", next);
        if (wallet == JSONObject.NULL) return copy.put("wallet", JSONObject.NULL).put("entries", new JSONArray());
        JSONObject balance = (JSONObject) wallet;
        if (balance.length() != 4) throw new IllegalArgumentException("kcoin_page_invalid");
        JSONObject walletCopy = new JSONObject();
        for (String key : new String[] {"available", "paid", "bonus", "debt"}) walletCopy.put(key, amountText(balance, key));
        JSONArray entriesCopy = new JSONArray();
        String last = null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            last = entry.getString("id");
            if (entry.length() != 8 || !cursor(last) || !entry.getString("bucket").matches("paid|bonus")
                    || !entry.getString("reason").matches("[a-z_]{1,64}")) {
                throw new IllegalArgumentException("kcoin_page_invalid");
            }
            StrictIsoClock.parse(entry.getString("created_at"));
            JSONObject entryCopy = new JSONObject().put("id", last).put("bucket", entry.getString("bucket"))
                    .put("reason", entry.getString("reason")).put("created_at", entry.getString("created_at"));
            for (String key : new String[] {"amount", "balance_after", "debt_delta", "debt_after"}) entryCopy.put(key, amountText(entry, key));
            entriesCopy.put(entryCopy);
        }
        // A further page goes on from the last entry shown, so a cursor that does not move is refused.
        if (next != JSONObject.NULL && (!next.equals(last) || next.equals(cursor))) {
            throw new IllegalArgumentException("kcoin_page_invalid");
        }
        return copy.put("wallet", walletCopy).put("entries", entriesCopy);
    }

    private static String amountText(JSONObject source, String key) throws Exception {
        String value = source.getString(key);
        if (!(source.opt(key) instanceof String) || !value.matches(AMOUNT)) throw new IllegalArgumentException("kcoin_page_invalid");
        return value;
    }

    /** For example "12345" at scale 2 gives "123.45", and "-5" gives "-0.05". */
    static String amount(String value, int scale) {
        try {
            return new BigDecimal(new BigInteger(value), scale).toPlainString();
        } catch (RuntimeException invalid) {
            return value;
        }
    }
}
