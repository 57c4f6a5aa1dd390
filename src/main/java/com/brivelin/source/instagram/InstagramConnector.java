/*
 * Exchanges an Instagram authorization code for an access token off the main thread, then
 * registers the account with the backend. The code, passed as the first argument to execute, is
 * posted over HTTPS. The JSON reply becomes an InstagramUser, which onPostExecute hands to
 * BriveLinRestClient.addService with an AddInstagramResponseHandler that gives the final result.
 * The delegate shows a progress dialog before the request and hides it afterwards. A failure makes
 * doInBackground return null and store a message id in failureResId, which onPostExecute then
 * reports.
 */
package com.brivelin.source.instagram;

import android.util.Log;

import com.brivelin.lib.R;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.utils.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramConnector extends AsyncTask<String,Void,InstagramUser> {

  private static final String TAG = InstagramConnector.class.getSimpleName();

  /**
   * Held weakly so a running task does not keep the activity alive, and each callback checks for
   * null before using it.
   */
  private final WeakReference<InstagramAuthenticationDelegate> delegateRef;

  public InstagramConnector(InstagramAuthenticationDelegate delegate) {
    delegateRef = new WeakReference<InstagramAuthenticationDelegate>(delegate);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    InstagramAuthenticationDelegate delegate = delegateRef.get();
    if (delegate != null) {
      delegate.showProgressDialog();
    }
  }

  /** The message of a failed exchange, reported by onPostExecute */
  private int failureResId;

  /**
   * Runs off the main thread; a failure is noted here and signalled to onPostExecute by
   * returning null.
   */
  @Override
  protected InstagramUser doInBackground(String... params) {
    InstagramUser instagramUser = null;
    String accessTokenString;
    try {
      URL url = new URL(InstagramConstants.INSTAGRAM_COMPLETE_TOKENURL);
      HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
      httpsURLConnection.setRequestMethod("POST");
      httpsURLConnection.setDoInput(true);
      httpsURLConnection.setDoOutput(true);
      //Writing parameters
      OutputStreamWriter outputStreamWriter =
          new OutputStreamWriter(httpsURLConnection.getOutputStream());
      // The body is the fixed form-encoded parameters followed by the code, so execute must
      // receive the code as its first argument.
      outputStreamWriter.write(InstagramConstants.GET_AUTH_TOKEN_PARAMS + "&code=" + params[0]);
      outputStreamWriter.flush();

      String response = getResponseString(httpsURLConnection);
      // A reply like {"access_token":...,"user":{"id":...,"username":...}} is expected, and any
      // missing key throws JSONException, which is handled below.
      JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
      accessTokenString = jsonObject.getString("access_token");
      String userId = jsonObject.getJSONObject("user").getString("id");
      String username = jsonObject.getJSONObject("user").getString("username");
      instagramUser = new InstagramUser(userId, accessTokenString,username);

    } catch (JSONException jsonException) {
      Log.e(TAG, "Can't parse a received from Instagram JSON to get an access token.",
          jsonException);
      // A reply that arrived but could not be read gets a parsing message, which keeps it apart
      // from a network failure.
      failureResId = R.string.instagram_alert_json_error;
    } catch (IOException ioe) {
      Log.e(TAG, "Can't retrieve Instagram user access token.", ioe);
      // Error HTTP statuses also arrive here, because getInputStream throws IOException for them.
      failureResId = R.string.login_alert_no_network;
    }

    return instagramUser;
  }

  @Override
  protected void onPostExecute(InstagramUser instageUser) {
    super.onPostExecute(instageUser);
    InstagramAuthenticationDelegate delegate = delegateRef.get();
    if (delegate != null) {
      delegate.hideProgressDialog();
    }

    // The failure is reported here, on the main thread
    if (instageUser == null) {
      // A zero id means no message was recorded, and then the delegate is not told anything.
      if (delegate != null && failureResId != 0) {
        delegate.onFailure(failureResId);
      }
      return;
    }

    // The handler receives the delegate again, possibly null, and reports success only if the
    // backend then holds a valid "instagram" service.
    BriveLinRestClient.addService(
            "instagram",
            instageUser.id,
            instageUser.accessToken,
            instageUser.nickname,
            new AddInstagramResponseHandler(delegateRef.get()));
  }

  @Override
  protected void onCancelled(InstagramUser instageUser) {
    InstagramAuthenticationDelegate delegate = delegateRef.get();
    if (delegate != null) {
      // Cancellation is reported through its own callback rather than as a failure.
      delegate.onCancel();
    }
  }

  /**
   * Reads the whole body line by line, and readLine drops line breaks, so the lines are joined
   * with nothing between them. A null stream yields "".
   */
  public String getResponseString(HttpsURLConnection httpsURLConnection) throws IOException {
    String response;
    InputStream is = httpsURLConnection.getInputStream();
    if (is != null) {
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } finally {
        // Closing the reader also closes the connection's input stream, even if reading failed.
        if (reader != null) {
          reader.close();
        }
      }
      response = sb.toString();
    } else {
      response = "";
    }

    return response;
  }

}
