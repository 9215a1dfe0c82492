package com.google.ads.iba;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Sends one remarketing ping for a user list, keyed by the upper-case MD5 hex of the device's
 * Android ID. The request runs on its own thread, so callers never block on network I/O.
 */
public class AdMobConversionPing implements Runnable {

  private static final String CONVERSION_FORMAT =
      "http://googleads.g.doubleclick.net/mads/remarketing?ul=%s&isu=%s";

  /**
   * Held weakly so a pending ping does not keep an Activity alive. If the context is collected
   * before run(), the Android ID lookup yields null and no ping is sent.
   */
  private final WeakReference<Context> contextRef;
  private final String userlistId;

  /**
   * String tag for consistent logging.
   */
  final private String logTag;

  /**
   * Constructs a new AdMobConversionPing.
   *
   * @param context that contains the user's Android ID
   * @param userlistId the AdWord's user list ID
   * @param logTag String tag for consistent logging.
   */
  public AdMobConversionPing(final Context context, final String userlistId, final String logTag) {
    this.contextRef = new WeakReference<Context>(context);
    this.userlistId = userlistId;
    this.logTag = logTag;
  }

  /**
   * Each call starts a new thread and returns at once. Calling it twice sends two pings.
   */
  public void execute() {
    final Thread thread = new Thread(this);
    thread.start();
  }

  /** {@inheritDoc} */
  public void run() {
    // A null here means no context, no Android ID, an empty ID, or no MD5 digest available. Any of
    // these aborts the ping.
    final String isu = getEncodedId();
    if (isu == null) {
      // We need to be sure there is a log tag before we print to log.
      if (logTag != null && Log.isLoggable(logTag, Log.ERROR)) {
        Log.e(logTag,
            "AdMobConversionPing could not get android id. Please check context.");
      }
      return;
    } else {
      final String conversionUrl = generateConversionUrl(userlistId, isu);
      URL url = null;
      try {
        url = new URL(conversionUrl);

        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setUseCaches(false);
        try {
          // We need to be sure there is a log tag before we print to log.
          if (logTag != null && Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, "Sending ping: " + conversionUrl);
          }
          urlConnection.connect();
          // The response code is read only to force the request to complete. Its value is ignored,
          // so any HTTP status counts the same.
          urlConnection.getResponseCode();
        } finally {
          // Runs even when connect() or reading the response throws, so the connection is released
          // on every path.
          urlConnection.disconnect();
        }
      } catch (MalformedURLException mue) {
        // We need to be sure there is a log tag before we print to log.
        if (logTag != null && Log.isLoggable(logTag, Log.ERROR)) {
          Log.e(logTag, "AdMobConversionPing could not format the url, no conversion sent.");
        }
        return;
      } catch (IOException ioe) {
        // We need to be sure there is a log tag before we print to log.
        if (logTag != null && Log.isLoggable(logTag, Log.ERROR)) {
          Log.e(logTag, "AdMobConversionPing could not reach the url, no conversion sent.");
        }
        return;
      }
    }
  }

  /**
   * Generates the ping URL.
   *
   * @param ul the AdWords user list ID
   * @param isu an encoded isu tracking ID
   * @return the ping URL
   */
  static String generateConversionUrl(final String ul, final String isu) {
    // Both values are URL-encoded with the platform default charset before they fill the two %s
    // slots.
    return String.format(CONVERSION_FORMAT,
        URLEncoder.encode(ul), URLEncoder.encode(isu));
  }

  /**
   * Queries and encodes the Android ID.
   *
   * @return the encoded Android ID
   */
  private String getEncodedId() {
    final String androidId = getAndroidId(contextRef.get());
    if (androidId == null) {
      return null;
    } else {
      return encodeAndroidId(androidId);
    }
  }

  static String getAndroidId(final Context context) {
    if (context == null) {
      return null;
    }
    return Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  static String encodeAndroidId(final String androidId) {
    final String md5 = md5(androidId);
    // Locale.US keeps upper-casing stable regardless of the device locale. The digest is already
    // upper-case hex, so this leaves it unchanged.
    return (md5 == null) ? null : md5.toUpperCase(Locale.US);
  }

  /**
   * Produces an MD5 message digest from a String.
   */
  public static String md5(final String string) {
    // Null and empty strings both give null rather than the digest of empty input.
    if (string != null && string.length() > 0) {
      try {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        // The signum of 1 makes the digest a positive number. %032X left-pads with zeros to 32 hex
        // digits, so a digest whose leading byte is 0x0A still yields 32 characters. getBytes()
        // uses the platform default charset.
        return String.format("%032X", new BigInteger(1, digest.digest(string.getBytes())));
      } catch (NoSuchAlgorithmException e) {
        // Unusual, but this could indicate that the Android runtime
        // is missing the necessary digests.
        return null;
      }
    } else {
      return null;
    }
  }
}
