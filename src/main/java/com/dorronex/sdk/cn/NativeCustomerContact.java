/*
 * Turns the customer-service section of a server response into an immutable snapshot, then decides
 * whether it can be shown and whether an entry's action may run. from() handles three cases: a
 * response without customer_service_version gives an unsupported snapshot, version 1 turns a list
 * of link strings into entries, and any other version is read as the version 2 contact list.
 * Versions 1 and 2 each first pass the matching validator in NativeAccountHttpClient. permits()
 * compares a freshly loaded snapshot with the one that was displayed, so an action goes through
 * only when both agree on configuration and both contain the entry.
 */
package com.dorronex.sdk.cn;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCustomerContact {
    final boolean supported;
    final boolean enabled;
    /**
     * Set to 0 when unsupported and 1 for version 1; the contact-list form always stores 2.
     */
    final int schemaVersion;
    /**
     * Set only from a version 1 response; the other cases store 0.
     */
    final int type;
    final int providerType;
    /**
     * profile_version for version 1 and config_version for the contact-list form; permits()
     * requires both snapshots to share it.
     */
    final long version;
    final String status;
    /**
     * "none" when unsupported and "game" for version 1; otherwise taken from the response.
     */
    final String source;
    final List<Entry> entries;
    /**
     * Action URLs of the entries, in entry order, with null ones left out.
     */
    final List<String> links;

    private NativeCustomerContact(boolean supported, boolean enabled,
            int schemaVersion, int type, int providerType, long version,
            String status, String source, List<Entry> entries) {
        this.supported = supported;
        this.enabled = enabled;
        this.schemaVersion = schemaVersion;
        this.type = type;
        this.providerType = providerType;
        this.version = version;
        this.status = status;
        this.source = source;
        // Copies the list, so later changes to the caller's list do not reach this snapshot.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        ArrayList<String> navigable = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.actionUrl != null) navigable.add(entry.actionUrl);
        }
        this.links = Collections.unmodifiableList(navigable);
    }

    static NativeCustomerContact from(JSONObject body,
            NativeAccountHttpClient.Config config)
            throws Exception {
        if (!body.has("customer_service_version")) {
            return new NativeCustomerContact(false, false, 0, 0, 0, 0,
                    "unsupported", "none", Collections.emptyList());
        }
        int version = body.getInt("customer_service_version");
        JSONObject service = body.getJSONObject("customer_service");
        ArrayList<Entry> entries = new ArrayList<>();
        // Each link becomes an entry with a fixed name and type 4, the link as both account and
        // action URL, and its index as sort order.
        if (version == 1) {
            NativeAccountHttpClient.validateCustomerContact(body, config);
            JSONArray links = service.getJSONArray("links");
            for (int index = 0; index < links.length(); index++) {
                String link = links.getString(index);
                entries.add(new Entry("在线客服", 4, link, link, null, index));
            }
            // Both type and providerType come from the same "type" field.
            return new NativeCustomerContact(true,
                    service.getBoolean("enabled"), 1, service.getInt("type"),
                    service.getInt("type"),
                    service.getLong("profile_version"),
                    service.getString("status"), "game", entries);
        }
        NativeAccountHttpClient.validateCustomerContactV2(body, config);
        JSONArray contacts = service.getJSONArray("contacts");
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = contacts.getJSONObject(index);
            // A QR URL is optional. One that fails mediaUrl is dropped, and the rest of the
            // contact is still kept.
            String qrCode = contact.isNull("qr_code_url") ? null
                    : contact.getString("qr_code_url");
            if (qrCode != null) {
                try {
                    qrCode = mediaUrl(qrCode, config);
                } catch (Exception ignored) {
                    qrCode = null;
                }
            }
            entries.add(new Entry(contact.getString("name"),
                    contact.getInt("type"), contact.getString("account"),
                    contact.isNull("action_url") ? null
                            : contact.getString("action_url"),
                    qrCode, contact.getInt("sort_order")));
        }
        return new NativeCustomerContact(true,
                service.getBoolean("enabled"), 2, 0,
                service.getInt("provider_type"),
                service.getLong("config_version"),
                service.getString("status"), service.getString("source"),
                entries);
    }

    private static String mediaUrl(String value,
            NativeAccountHttpClient.Config config) throws Exception {
        // A value starting with "/" is resolved against config.baseUrl. The result must equal its
        // normalized form from NativeFloatIconLoader.normalize; otherwise an exception is thrown.
        String url = value.startsWith("/") ? new URI(config.baseUrl)
                .resolve(value).toString() : value;
        if (!url.equals(NativeFloatIconLoader.normalize(url))) {
            throw new Exception("customer_media_invalid");
        }
        return url;
    }

    /**
     * Version 1 is visible when its status is configured or not_configured, whatever the enabled
     * flag says. The contact-list form needs enabled, a configured status and at least one entry.
     */
    boolean visible() {
        if (!supported) return false;
        if (schemaVersion == 1) {
            return "configured".equals(status)
                    || "not_configured".equals(status);
        }
        return schemaVersion == 2 && enabled
                && "configured".equals(status) && !entries.isEmpty();
    }

    /**
     * True if any entry with this action URL passes the entry check below; duplicate URLs are each
     * tried.
     */
    boolean permits(NativeCustomerContact shown, String url) {
        if (shown == null || url == null) return false;
        for (Entry entry : entries) {
            if (url.equals(entry.actionUrl) && permits(shown, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both snapshots must be enabled and share the schema, provider type, version and source. The
     * entry's fingerprint must also appear in both lists, so an entry removed since display, or
     * never displayed, is refused. The type field is not compared.
     */
    boolean permits(NativeCustomerContact shown, Entry entry) {
        if (shown == null || entry == null || !enabled || !shown.enabled
                || schemaVersion != shown.schemaVersion
                || providerType != shown.providerType
                || version != shown.version
                || !source.equals(shown.source)) return false;
        String fingerprint = entry.fingerprint();
        boolean latest = false;
        for (Entry candidate : entries) {
            if (fingerprint.equals(candidate.fingerprint())) latest = true;
        }
        boolean displayed = false;
        for (Entry candidate : shown.entries) {
            if (fingerprint.equals(candidate.fingerprint())) displayed = true;
        }
        return latest && displayed;
    }

    static final class Entry {
        final String name;
        final int type;
        final String account;
        final String actionUrl;
        final String qrCodeUrl;
        final int sortOrder;

        Entry(String name, int type, String account, String actionUrl,
                String qrCodeUrl, int sortOrder) {
            this.name = name;
            this.type = type;
            this.account = account;
            this.actionUrl = actionUrl;
            this.qrCodeUrl = qrCodeUrl;
            this.sortOrder = sortOrder;
        }

        /**
         * Joins every field with newlines; a null URL shows up as the text "null", so a null and a
         * non-null URL never match.
         */
        String fingerprint() {
            return name + "\n" + type + "\n" + account + "\n"
                    + actionUrl + "\n" + qrCodeUrl + "\n" + sortOrder;
        }
    }
}
