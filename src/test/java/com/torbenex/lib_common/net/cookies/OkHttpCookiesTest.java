/*
 * Wraps one OkHttp cookie in OkHttpCookies, writes it with Java object serialization into a byte
 * array, reads it back from those bytes, and checks that getCookies on the restored object equals
 * the original cookie.
 */
package com.torbenex.lib_common.net.cookies;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Cookie;

/**
 * A cookie written out and read back keeps its fields, host-only included.
 */
public class OkHttpCookiesTest {

    @Test
    public void cookieSurvivesSerialization() throws Exception {
        // All optional attributes are set, so the equality check also covers the host-only flag,
        // path, secure and httpOnly.
        Cookie cookie = new Cookie.Builder().name("sid").value("a1b2").expiresAt(4102444800000L)
                .hostOnlyDomain("localhost").path("/api").secure().httpOnly().build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new OkHttpCookies(cookie));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(cookie, ((OkHttpCookies) in.readObject()).getCookies());
        }
    }
}
