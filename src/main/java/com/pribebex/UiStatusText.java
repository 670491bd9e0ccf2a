/*
 * Maps an error or a message to one of four categories and a matching Ukrainian status line.
 * category tests the lowercased message for pairing phrases, then for rejection phrases, then
 * network exception types or words, and falls back to OTHER; display switches on that result.
 */
package com.pribebex;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

final class UiStatusText {
    private UiStatusText() {
    }

    static String display(String message) {
        // Wrapping the text in an exception reuses the message rules. A null message becomes
        // empty, matches nothing and yields the generic retry text.
        return display(new IllegalStateException(message == null ? "" : message));
    }

    static String display(Throwable error) {
        String category = category(error);
        switch (category) {
            case "AUTH":
                return "Очікування авторизації пристрою. Надайте дозвіл на сервері.";
            case "DENIED":
                return "Пристрій не авторизовано. Надайте дозвіл на сервері.";
            case "NETWORK":
                return "Немає зв’єднання із сервером. Перевірте VPN.";
            default:
                return "Не вдалося отримати дані. Спробуйте оновити.";
        }
    }

    static String category(Throwable error) {
        // Locale.ROOT keeps lowercasing independent of the device language. A null error or
        // message leaves only the instanceof tests able to match.
        String msg = (error == null || error.getMessage() == null) ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        if (msg.contains("device_not_paired")
                || msg.contains("admin device token missing")
                || msg.contains("token missing")
                || msg.contains("not paired")) {
            return "AUTH";
        }
        // Message checks come first, so an IOException whose message is "HTTP 403 Forbidden" is
        // reported as DENIED, not NETWORK.
        if (msg.contains("http 401")
                || msg.contains("http 403")
                || msg.contains("unauthorized")
                || msg.contains("forbidden")
                || msg.contains("invalid_token")) {
            return "DENIED";
        }
        if (error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof UnknownHostException
                || error instanceof IOException
                || msg.contains("timeout")
                || msg.contains("connection")
                || msg.contains("network")
                || msg.contains("unreachable")) {
            return "NETWORK";
        }
        return "OTHER";
    }
}
