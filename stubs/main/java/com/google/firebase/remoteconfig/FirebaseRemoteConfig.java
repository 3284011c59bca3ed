// Stand-in for Firebase Remote Config (not served by the registries here): it keeps the defaults
// given with setDefaultsAsync (an XML resource of <entry><key/><value/></entry>) and answers
// getBoolean from them. No server is reachable here, so fetchAndActivate fails as the real one
// does offline, and the defaults stay the values in force.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

  private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

  private Map<String, String> defaults = new HashMap<>();

  public static FirebaseRemoteConfig getInstance() {
    return instance;
  }

  /**
   * The settings are dropped here; the real Remote Config applies them to later fetches.
   */
  public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    return Tasks.forResult(null);
  }

  /** Reads the resource through the application, as getInstance() is given no context. */
  public Task<Void> setDefaultsAsync(int resourceId) {
    Map<String, String> entries = new HashMap<>();
    try {
      Context context = (Context) Class.forName("android.app.ActivityThread")
          .getMethod("currentApplication").invoke(null);
      XmlResourceParser parser = context.getResources().getXml(resourceId);
      String key = null;
      String value = null;
      String text = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          text = null;
        } else if (event == XmlPullParser.TEXT) {
          text = parser.getText();
        } else if (event == XmlPullParser.END_TAG) {
          switch (parser.getName()) {
            case "key":
              key = text;
              break;
            case "value":
              value = text;
              break;
            case "entry":
              entries.put(key, value);
              key = null;
              value = null;
              break;
            default:
              break;
          }
        }
      }
      parser.close();
    } catch (Exception e) {
      return Tasks.forException(e);
    }
    defaults = entries;
    return Tasks.forResult(null);
  }

  public Task<Boolean> fetchAndActivate() {
    return Tasks.forException(new IOException("Sin conexión con el servidor de configuración remota"));
  }

  public boolean getBoolean(String key) {
    String value = defaults.get(key);
    return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
  }
}
