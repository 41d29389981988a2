/*
 * Carries a username and password for sign-in exactly as given, plus a static helper that returns
 * a SHA-256 digest as lowercase hex.
 */
package in.solvora.io.models;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import lombok.SneakyThrows;

public class Credential {
    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * SHA-256 of the UTF-8 bytes, as lowercase hex: both sides of the OAuth digest exchange use it.
     */
    @SneakyThrows
    public static String digest(String value) {
        // %02x keeps the leading zero and prints negative bytes as their unsigned value, so the
        // result is always 64 characters; @SneakyThrows rethrows the checked exception from
        // getInstance without declaring it.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
