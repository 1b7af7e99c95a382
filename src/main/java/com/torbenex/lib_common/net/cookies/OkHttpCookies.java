/*
 * Wraps an OkHttp Cookie, held in transient fields, so it can pass through Java serialization.
 * writeObject writes the cookie's name, value, expiry, domain, path and flags one by one.
 * readObject rebuilds a Cookie from them with Cookie.Builder. The rebuilt cookie goes into a
 * separate field, and getCookies prefers it over the one given to the constructor.
 */
package com.torbenex.lib_common.net.cookies;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

class OkHttpCookies implements Serializable {

  private final transient Cookie cookies;
  private transient Cookie clientCookies;

  OkHttpCookies(Cookie cookies) {
    this.cookies = cookies;
  }

  /**
   * Returns the cookie rebuilt by readObject when there is one, otherwise the cookie passed to the
   * constructor.
   */
  Cookie getCookies() {
    Cookie bestCookies = cookies;
    if (clientCookies != null) {
      bestCookies = clientCookies;
    }
    return bestCookies;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // The stream carries no field names, so this write order must match the read order in
    // readObject.
    out.writeObject(cookies.name());
    out.writeObject(cookies.value());
    out.writeLong(cookies.expiresAt());
    out.writeObject(cookies.domain());
    out.writeObject(cookies.path());
    out.writeBoolean(cookies.secure());
    out.writeBoolean(cookies.httpOnly());
    out.writeBoolean(cookies.hostOnly());
    out.writeBoolean(cookies.persistent());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String cookieName = (String) in.readObject();
    String cookieValue = (String) in.readObject();
    long cookieExpiresAt = in.readLong();
    String cookieDomain = (String) in.readObject();
    String cookiePath = (String) in.readObject();
    boolean cookieSecure = in.readBoolean();
    boolean cookieHttpOnly = in.readBoolean();
    boolean cookieHostOnly = in.readBoolean();
    Cookie.Builder builder = new Cookie.Builder()
        .name(cookieName)
        .value(cookieValue)
        .expiresAt(cookieExpiresAt);
    // A host-only cookie is rebuilt with hostOnlyDomain so it matches only that exact host; domain
    // would also let subdomains match.
    builder = cookieHostOnly ? builder.hostOnlyDomain(cookieDomain) : builder.domain(cookieDomain);
    builder = builder.path(cookiePath);
    builder = cookieSecure ? builder.secure() : builder;
    builder = cookieHttpOnly ? builder.httpOnly() : builder;
    // The result goes into clientCookies because cookies is final and cannot be assigned outside
    // the constructor.
    clientCookies = builder.build();
  }
}
