/*
 * Sends one GET request per instance on a worker thread and passes the reply text to a callback on
 * the thread that built the instance. The constructor builds the link: a request ending in
 * "dictionary-data.json" is fetched as a full URL. Any other request is Base64-encoded, encrypted
 * with ApiCrypter, hex-encoded and appended to base_url. It then shows a loader and starts the
 * thread, which reverses that encoding on the reply and posts message 1 to ResponseHandler. The
 * handler hides the loader, restores the substituted characters and calls the callback.
 */
package com.selsanor.vendor.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.selsanor.vendor.custom.animations.ProgressLoaderViewController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;

import org.json.JSONObject;

public class WebService
{
    /**
     * Starts as the raw request and, once encryption succeeds, holds the hex ciphertext that goes
     * into the link.
     */
    private String backup_request = "";

    private Context backup_mContext;

    /**
     * Created in the constructor only for encrypted requests; the worker thread decrypts the reply
     * with this same instance.
     */
    private ApiCrypter mcrypt;
    private ProgressDialog cancelDialog;
    private ProgressLoaderViewController customLoader;

    /**
     * Static, so every instance shares these, and each new constructor clears them.
     */
    public static String response = "";
    public static String message = "";

    /**
     * Marker that the handler turns back into "?" in the reply.
     */
    public static String qMark = "!@qmark@!";
    public static String domain_name = "https://service.example";
    /**
     * Ends with "request=", so the encoded request is appended directly as that query value.
     */
    public static String base_url = domain_name + "/webservices_v1.php?request=";
    public static String fileUploadLink = domain_name + "/webservices_v1.php";
    public static String static_pages_link = domain_name + "/static_pages/";
    public static String auth_username = "AUTH_USERNAME_PLACEHOLDER";
    public static String auth_password = "AUTH_PASSWORD_PLACEHOLDER";

    /**
     * Selects the caller's ProgressBar over a dialog owned by this object; the handler reads it
     * again to hide whichever one was shown.
     */
    private boolean isLoaderInController = false;
    private boolean isAuthentication = true;
    private ProgressBar pBarLoader;

    private String link = "";

    //set is json
    public static boolean isParseJson = true;
    /**
     * These static flags apply to every later request; the handler reads isCustomLoader again when
     * the reply arrives.
     */
    public static boolean isCustomLoader = true;
    public static boolean isEncryptDecrypt = true;

    //json response
    private String responseJson = "";

    // whether this request is encrypted and its reply decrypted
    private boolean isEncrypted = true;

    //custom call back
    public static interface myCallback
    {
        public void onServiceResponse(String serviceResponse);
    }

    private myCallback mCallback;

    //thread
    public WebService(Context p_mContext, final String p_request, myCallback p_callback, boolean isLoaderInController, ProgressBar pBarLoader)
    {
        this.backup_mContext = p_mContext;
        this.backup_request = p_request;

        this.isLoaderInController = isLoaderInController;
        this.pBarLoader = pBarLoader;

        mCallback = p_callback;
        response = "";
        message = "";

        Global.ShowLog("request = " + backup_request);
        try
        {
            // The dictionary file is fetched unencrypted at the given URL, without base_url or the
            // android flag.
            if(backup_request.endsWith("dictionary-data.json"))
            {
                isEncrypted = false;
                link = backup_request;
            }
            else
            {
                isEncrypted = true;

                if (isEncrypted == true)
                {
                    mcrypt = new ApiCrypter();
                    try
                    {
                        String user_input = backup_request;
                        // Base64.DEFAULT wraps the text and ends it with a newline; for example,
                        // "abc" becomes "YWJj\n". If encoding or encryption throws, the exception
                        // is swallowed and backup_request keeps the unencoded request.
                        user_input = Base64.encodeToString(user_input.getBytes("UTF-8"), Base64.DEFAULT);
                        // Hex keeps the ciphertext to characters that need no escaping in a query
                        // string.
                        backup_request = ApiCrypter.bytesToHex(mcrypt.encrypt(user_input));
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    if(backup_request.contains(" "))
                        backup_request = backup_request.replaceAll(" ", "%20");
                }
                // The android flag follows the encoded request, so the server receives both
                // parameters.
                link = base_url+backup_request+ "&android=1";
            }

            Global.ShowLog("isEncrypted = "+isEncrypted);
            Global.ShowLog("link = " + link);

            // The loader is shown before the thread starts, so it stays visible for the whole
            // request.
            if (isLoaderInController == true)
                pBarLoader.setVisibility(View.VISIBLE);
            else
            {
                if (isCustomLoader == true)
                {
                    customLoader = new ProgressLoaderViewController(backup_mContext, Global.dialog_theme);
                    customLoader.setCanceledOnTouchOutside(false);
                    customLoader.setCancelable(true);
                    customLoader.show();
                }
                else
                {
                    cancelDialog = new ProgressDialog(backup_mContext, Global.dialog_theme);
                    cancelDialog.setCanceledOnTouchOutside(false);
                    cancelDialog.setCancelable(true);
                    cancelDialog.setMessage(Global.keyValue(p_mContext, "alert_please_wait"));
                    cancelDialog.show();
                }
            }

            responseJson = "";

            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    // decryption is skipped when the request itself failed
                    boolean isLoaded = true;
                    try
                    {
                        if(isAuthentication == true)
                        {
                            // setDefault replaces the process-wide authenticator, so this affects
                            // every HttpURLConnection in the app, not just this request.
                            Authenticator.setDefault(new Authenticator()
                            {
                                protected PasswordAuthentication getPasswordAuthentication()
                                {
                                    return new PasswordAuthentication(auth_username, auth_password.toCharArray());
                                }
                            });
                        }

                        URL url = new URL(link);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setUseCaches(false);
                        urlConnection.connect();
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        // readLine drops line terminators, so a multi-line reply is joined into
                        // one string before decryption.
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        responseJson = responseStrBuilder.toString();
                    }
                    catch (Exception e)
                    {
                        // Any connection or read failure leaves an empty reply and skips the
                        // decoding below.
                        responseJson = "";
                        isLoaded = false;
                    }

                    if (isLoaded)
                    {
                        try
                        {
                            if(isEncrypted == true)
                            {
                                // Undoes the request encoding in reverse: decrypt, URL-decode,
                                // then Base64-decode. If a step throws, the callback gets an
                                // empty string, as for a failed request.
                                responseJson = new String(mcrypt.decrypt(responseJson), "UTF-8");
                                responseJson = URLDecoder.decode(responseJson, "UTF-8");

                                Global.ShowLog("res = "+responseJson);

                                byte[] decodedBytes = Base64.decode(responseJson, Base64.DEFAULT);
                                responseJson = new String(decodedBytes, "UTF-8");
                            }
                        }
                        catch (Exception e)
                        {
                            responseJson = "";
                        }
                    }

                    // Posting to ResponseHandler moves the loader and callback work back to its
                    // Looper thread, off the worker thread.
                    Message msg = new Message();
                    msg.what = 1;
                    ResponseHandler.sendMessage(msg);
                }
            };

            new Thread(null,runnable,"thread").start();
        }
        catch (Exception e)
        {
            // the callback still fires once, with an empty string
            ResponseHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the instance, which is where handleMessage
     * and the callback run.
     */
    public Handler ResponseHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            if ((msg.what == 1))
            {
                try
                {
                    if (isLoaderInController == true)
                        pBarLoader.setVisibility(View.INVISIBLE);
                    else
                    {
                        if (isCustomLoader == true)
                        {
                            customLoader.dismiss();
                            customLoader.hide();
                        }
                        else
                        {
                            cancelDialog.dismiss();
                            cancelDialog.hide();
                        }
                    }

                    Global.ShowLog("responseJson = "+responseJson);
                    // Only logs each key of the "data" object; responseJson is not changed, and a
                    // parse failure, such as on an empty reply, is ignored.
                    if (isParseJson) //for json parse
                    {
                        try
                        {
                            JSONObject jsonObj = new JSONObject(responseJson).getJSONObject("data");
                            Iterator<?> keys = jsonObj.keys();

                            while( keys.hasNext() ) {
                                String key = (String) keys.next();
                                Global.ShowLog("key: " + key + ", Value: " + jsonObj.optString(key));

                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }

                    // replaceAll treats qMark as a regex, and its characters have no special
                    // meaning there, so it matches literally.
                    if (responseJson.contains(qMark))
                        responseJson = responseJson.replaceAll(qMark, "?");

                    // Only "%20" is turned back into spaces; other percent escapes stay as they
                    // are.
                    if (responseJson.contains("%20"))
                        responseJson = responseJson.replace("%20", " ");

                    // The callback runs once per message, and any exception it throws is swallowed
                    // by the surrounding catch.
                    mCallback.onServiceResponse(responseJson);
                }
                catch (Exception e)
                {

                }

                super.handleMessage(msg);
            }
        }
    };
}
