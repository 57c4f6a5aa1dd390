/*
 * Sends analytics to a Mixpanel client that each instance creates from the given context and
 * token. The variadic and map forms of trackEvent turn their properties into a JSONObject. Every
 * event path ends in trackMixPanelEvent, which logs the event, may show a toast, sends it, and may
 * flush, depending on the backend config. Profile and super properties go straight to the client.
 * Subclasses pass the log tag and token to the constructor and reach the client through
 * getMixpanelAPI.
 */
package com.brivelin.utils.mixpanel;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.brivelin.BriveLinConfig;
import com.brivelin.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logger/wrapper for Mixpanel.
 */
abstract class MixpanelWrapper implements Mixpanel {

  private final String tag;
  private final MixpanelAPI mixpanelAPI;
  private Context context;

  protected MixpanelWrapper(Context context, String apiToken, String tag) {
    this.tag = tag;
    this.mixpanelAPI = MixpanelAPI.getInstance(context, apiToken);
    // The application context is kept for the toast, while the client above is created from the
    // context as given.
    this.context = context.getApplicationContext();
  }

  @Override
  public void addProfileProperty(String property, Object object) {
    Log.d(tag, "Added the profile property " + property + " = " + object);
    getMixpanelAPI().getPeople().set(property, object);
  }

  @Override
  public void trackEvent(String event, Object ... objects) {
    // Arguments are read as key/value pairs, so ("screen", "home", "count", 3) gives {screen=home,
    // count=3}, and a repeated key keeps its last value. An odd count drops every property and
    // tracks the bare event. No arguments gives an empty map.
    if (objects.length % 2 == 0) {
      Map<String, Object> propertiesAsMap = new HashMap<String, Object>();
      for (int i = 0; i < objects.length - 1; i += 2) {
        propertiesAsMap.put(String.valueOf(objects[i]), objects[i + 1]);
      }
      trackEvent(event, propertiesAsMap);
    } else {
      Log.e(tag, "Wrong format for the properties for " + event);
      trackEvent(event);
    }
  }

  @Override
  public void trackEvent(String event, Map<String, Object> properties) {
    JSONObject objProperties = new JSONObject();
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      try {
        // If put fails, only that property is skipped and the event is still tracked. The log
        // names the event, not the key.
        objProperties.put(property.getKey(), property.getValue());
      } catch (JSONException e) {
        Log.e(tag, "Could not add the property " + event, e);
      }
    }

    trackMixPanelEvent(event, objProperties);
  }

  @Override
  public void trackEvent(String event) {
    trackEvent(event, Collections.<String, Object> emptyMap());
  }

  @Override
  public void trackMixPanelEvent(String event, JSONObject properties) {
    // With the example properties the log reads "open: screen = home, count = 3". The suffix is
    // added when the people distinct id is null.
    String logMsg =
        event + (properties.length() == 0 ? "" : ": " + JSONObjectToString(properties))
            + (getMixpanelAPI().getPeople().getDistinctId() == null ? " (not logged in)" : "");

    Log.i(tag, "MixPanel event " + logMsg);

    // Create a toast in the (UI) thread
    if (BriveLinConfig.BACKEND.isToastOnMixpanel()) {
      // A toast is only made on the main looper. From any other thread an error is logged instead,
      // and the event is still sent below.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(context, logMsg, Toast.LENGTH_LONG).show();
      } else {
        Log.e(tag, "Mixpanel events should be logged from the UI thread (event " + event + ")");
      }
    }
    // Send to Mixpanel
    try {
      getMixpanelAPI().track(event, properties);
      if (BriveLinConfig.BACKEND.isMixpanelInstaFlush()) {
        flushAll();
      }
    } catch (Exception e) {
      // Any exception from tracking or the instant flush is caught and logged, so callers never
      // see a send failure.
      Log.e(tag, "Exception while sending to Mixpanel", e);
    }
  }

  /**
   * Goes through the map form of trackEvent, so the event is "nasty_error" with id, details and a
   * short stack trace.
   */
  @Override
  public void trackNastyError(String id, String details) {
    // Create the property map for Mixpanel
    Map<String, Object> properties = new HashMap<String, Object>();
    // Put the ID
    properties.put("id", id);
    // .. put the details
    properties.put("details", details);
    // .. dump the current stack trace
    properties.put("stack_trace", stackTraceToShortString(new Throwable()));

    // Call Mixpanel
    trackEvent("nasty_error", properties);
  }

  /**
   * The argument is ignored, and the trace is taken inside this method.
   */
  private static String stackTraceToShortString(Throwable t) {
    StringBuffer shortStackTrace = new StringBuffer();

    // Refresh the current stack trace (the one in "t" is not used)
    List<String> stackTrace = Utils.stackTraceToList(new Throwable());
    // Drop the first element of the list
    stackTrace.remove(0);

    // Fill the buffer with the remaining elements
    for (String line : stackTrace) {
      shortStackTrace.append(line).append("\n");
    }

    return shortStackTrace.toString();
  }

  @Override
  public void addSuperProperty(String property, Object object) {
    JSONObject objAddProperty = new JSONObject();

    try {
      objAddProperty.put(property, object);
    } catch (JSONException e) {
      Log.e(tag, "Could not add the super property " + property, e);
    }

    // If put failed, the empty object is still registered.
    addSuperProperties(objAddProperty);
  }

  @Override
  public void addSuperProperties(JSONObject objAddProperties) {
    Log.d(tag, "Added the superproperties: " + JSONObjectToString(objAddProperties));
    getMixpanelAPI().registerSuperProperties(objAddProperties);
  }

  @Override
  public void logout() {
    getMixpanelAPI().getPeople().clearPushRegistrationId();
    // Flush previous user's data prior to logout
    getMixpanelAPI().flush();
    // This reset runs after the flush, so events already queued are sent before super properties
    // and both identities are cleared.
    getMixpanelAPI().clearSuperProperties();
    getMixpanelAPI().identify(null);
    getMixpanelAPI().getPeople().identify(null);
  }

  @Override
  public void flushAll() {
    getMixpanelAPI().flush();
  }

  /**
   * Builds "k1 = v1, k2 = v2" in keys() order for log lines. A null object gives "", and a
   * JSONException returns its message instead of throwing.
   */
  private String JSONObjectToString(JSONObject objProperties) {
    try {
      String currentKey;
      Iterator<?> iter;
      StringBuilder stringBuilder = new StringBuilder();

      if (null != objProperties) {
        iter = objProperties.keys();
        while (iter.hasNext()) {
          // Cast the current key as String
          currentKey = "" + iter.next();
          stringBuilder.append(currentKey + " = " + objProperties.get(currentKey));

          // Separator between entries
          if (iter.hasNext()) {
            stringBuilder.append(", ");
          }
        }
      }
      return (stringBuilder.toString());
    } catch (JSONException e) {
      return ("Exception: " + e.getMessage());
    }
  }

  protected final String getTag() {
    return tag;
  }

  /**
   * Subclasses reach the shared client through this final accessor.
   */
  protected final MixpanelAPI getMixpanelAPI() {
    return mixpanelAPI;
  }
}
