package com.belvenix.net.ticket;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ticket the app server hands the client for a transfer session (A2C: app to client). On the
 * wire it is AES-GCM sealed with the device key: 12 bytes of IV, then the cipher text. The client
 * opens it with decode and sends rawdata in its CT2T login.
 */
public class TranTicketA2C {
    public String rawdata;

    public TranTicketA2C(String rawdata) {
        this.rawdata = rawdata;
    }

    /** Returns the raw ticket, or null when the ticket was not sealed with this key. */
    public static String decode(byte[] ticket, byte[] key) {
        if (ticket == null || ticket.length < 13 || key == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, ticket, 0, 12));
            return new String(c.doFinal(ticket, 12, ticket.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The AES-128 key is the first 16 bytes of the SHA-256 of the device key. */
    private static SecretKeySpec aesKey(byte[] key) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(key);
        return new SecretKeySpec(h, 0, 16, "AES");
    }
}
