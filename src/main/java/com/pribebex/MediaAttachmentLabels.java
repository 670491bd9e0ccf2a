/*
 * Derives a coarse media label ("video", "voice", "audio", "img", "document" or empty) for a feed
 * event from raw attachment metadata, so the feed can name the expected media before a download
 * lands. typeForEvent searches several places in a fixed order and returns the first non-empty
 * label. typeFromArray scans one attachment list, and classify maps one raw type or MIME string by
 * substring.
 */
package com.pribebex;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classifies event attachments before image/video download has completed.
 * Message text belongs to text_value; these labels are derived only from raw attachment metadata.
 */
final class MediaAttachmentLabels {
    private MediaAttachmentLabels() {}

    /**
     * The search runs in order: attachments, then attachments_json as an array or as JSON text,
     * then message_json as an object or JSON text with its attachments, msgtype, content.msgtype
     * and content.attachments. Malformed JSON text is ignored and the search moves on. A null
     * event or no match gives an empty string.
     */
    static String typeForEvent(JSONObject event) {
        if (event == null) return "";
        String attachmentType = typeFromArray(event.optJSONArray("attachments"));
        if (!attachmentType.isEmpty()) return attachmentType;
        Object json = event.opt("attachments_json");
        if (json instanceof JSONArray) attachmentType = typeFromArray((JSONArray) json);
        else if (json instanceof String) {
            try { attachmentType = typeFromArray(new JSONArray((String) json)); } catch (Exception ignored) {}
        }
        if (!attachmentType.isEmpty()) return attachmentType;

        JSONObject rawMessage = event.optJSONObject("message_json");
        if (rawMessage == null) {
            String rawText = event.optString("message_json", "");
            // Only text that starts with a brace is parsed, so plain strings never reach the
            // parser.
            if (rawText.startsWith("{")) {
                try { rawMessage = new JSONObject(rawText); } catch (Exception ignored) {}
            }
        }
        if (rawMessage != null) {
            attachmentType = typeFromArray(rawMessage.optJSONArray("attachments"));
            if (!attachmentType.isEmpty()) return attachmentType;
            String direct = classify(rawMessage.optString("msgtype", ""));
            if (!direct.isEmpty()) return direct;
            JSONObject content = rawMessage.optJSONObject("content");
            if (content != null) {
                String nested = classify(content.optString("msgtype", ""));
                if (!nested.isEmpty()) return nested;
                attachmentType = typeFromArray(content.optJSONArray("attachments"));
                if (!attachmentType.isEmpty()) return attachmentType;
            }
        }
        return "";
    }

    /**
     * A video label wins at once; otherwise the first non-empty label is kept, so [audio, img,
     * video] gives video and [audio, img] gives audio. Non-object entries are skipped, and per
     * entry type, msgtype, mime_type and mimetype are tried in turn.
     */
    private static String typeFromArray(JSONArray attachments) {
        if (attachments == null) return "";
        String fallback = "";
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject item = attachments.optJSONObject(i);
            if (item == null) continue;
            String type = classify(item.optString("type", ""));
            if (type.isEmpty()) type = classify(item.optString("msgtype", ""));
            if (type.isEmpty()) type = classify(item.optString("mime_type", ""));
            if (type.isEmpty()) type = classify(item.optString("mimetype", ""));
            if ("video".equals(type)) return type;
            if (fallback.isEmpty() && !type.isEmpty()) fallback = type;
        }
        return fallback;
    }

    /**
     * Checks run in order, so "video/mp4" is video, a voice or ptt marker beats audio, "image/png"
     * gives img and "application/pdf" gives document. Matching ignores case, and an unknown value
     * gives an empty string.
     */
    private static String classify(String raw) {
        if (raw == null) return "";
        String value = raw.toLowerCase(Locale.ROOT);
        if (value.contains("video")) return "video";
        if (value.contains("voice") || value.contains("ptt")) return "voice";
        if (value.contains("audio")) return "audio";
        if (value.equals("img") || value.contains("image") || value.contains("photo") || value.contains("picture")) return "img";
        if (value.contains("file") || value.contains("document") || value.contains("application/")) return "document";
        return "";
    }
}
