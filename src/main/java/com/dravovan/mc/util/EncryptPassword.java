package com.dravovan.mc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way digest of the passwords. The same text always gives the same digest, which is what is
 * stored in the "Password" preference and sent to the server.
 */
public class EncryptPassword {

    /**
     * SHA-256 of the UTF-8 bytes, as 64 lower-case hex digits. For example "abc" gives
     * "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad".
     */
    public static String encriptarPassword(String password) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));

            StringBuilder passwordEncriptada = new StringBuilder();
            for (byte b : digest) {
                passwordEncriptada.append(String.format("%02x", b & 0xff));
            }
            return passwordEncriptada.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
