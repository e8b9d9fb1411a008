/*
 * Lets the vendor pick a cancellation reason for the currently selected job and send it to the
 * server. On view creation it restores language settings, sets up the shared header as a
 * back-arrow screen with the drawer locked, and loads reasons from the app cache into
 * Global.reasons through GetReasons. Tapping the reason label opens a single-choice dialog that
 * sets cancellation_id. The submit button checks that id before sending a vendor_cancel_job
 * request, and mCallback handles the reply; on success it sets Global.gotoHome and goes back.
 * cancellation_id is the state shared between the dialog and the submit handler.
 */
package com.selsanor.vendor.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.array.reasonArray;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CancelJobFragment extends  Fragment
{
    private EditText txt_custom_reason;
    private Button btn_submit;
    private TextView txt_reason;
    /**
     * Id of the chosen reason; empty means none has been chosen yet, which the submit handler
     * rejects.
     */
    private String cancellation_id = "";

    @Override
    public void onDestroyView() {
        Global.ReleaseMemoryOnDestory();
        super.onDestroyView();
    }

    private void UpdateResources(Locale myLocale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(myLocale);
        Configuration conf = new Configuration();
        conf.locale = myLocale;
        Resources res = getResources();
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if(Global.language_data.equalsIgnoreCase("")){ Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");}
        // Rebuilds the language object only when its string form is under 10 characters, using the
        // language_data loaded just above.
        if(Global.languageObj.toString().length()<10){ Global.languageObj = Global.getLanguage(Global.language_data);}
        UpdateResources(new Locale(Global.app_language));

        View view = inflater.inflate(R.layout.fragment_cancel_job, container, false);
        Global.controllerName = "CancelJobFragment";
        // Sets the back flag and the cancel_job tag that shared Global code reads for this screen.
        Global.isBackFunctionally = true;
        Global.device_back_tag = "cancel_job";

        SlideMenuViewController.txt_heading.setText(Global.keyValue(getActivity(), "reason_of_cancel"));
        Global.UpdateHeadingLines();

        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        // Unlike the blank screen, the drawer here is locked closed whatever the gesture setting
        // is.
        SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);

        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.back_arrow);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.FragmentBackButtonClick(getActivity());
            }
        });

        txt_custom_reason = (EditText) view.findViewById(R.id.txt_custom_reason);
        btn_submit = (Button) view.findViewById(R.id.btn_sumbit);
        txt_reason = (TextView) view.findViewById(R.id.txt_promo_code);

        btn_submit.setText(Global.keyValue(getActivity(), "apply"));
        txt_reason.setText(Global.keyValue(getActivity(), "cancel_reason"));
        txt_custom_reason.setHint(Global.keyValue(getActivity(), "hint_cancel"));


        Global.SetView(getActivity(), btn_submit, true);
        Global.SetView(getActivity(), txt_reason, false);
        Global.SetView(getActivity(), txt_custom_reason, false);

        // user_id is reloaded from the cache for the vendor_id field, and gotoHome is cleared so
        // that only a successful cancel sets it. The custom reason box starts hidden.
        Global.user_id = Global.ReadFileFromAppCache(getActivity(), "user_id");
        Global.gotoHome = false;
        cancellation_id = "";
        txt_custom_reason.setVisibility(View.GONE);
        // Fills Global.reasons before the label can be tapped, because the dialog builds its items
        // from that list.
        GetReasons();

        txt_reason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building the dialog is swallowed, and no dialog appears.
                try {
                    Global.HideKeyBoard(getActivity(), v);
                    // Two parallel arrays keep each reason's text and id at the same index, so a
                    // picked index maps straight to its id.
                    final String[] items = new String[Global.reasons.size()];
                    final String[] itemsIDS = new String[Global.reasons.size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = Global.reasons.get(i).cancellation_reason;
                        itemsIDS[i] = Global.reasons.get(i).cancellation_id;
                    }

                    AlertDialog.Builder alertDialog;
                    alertDialog = new AlertDialog.Builder(getActivity(), Global.dialog_theme);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(Global.keyValue(getActivity(), "cancel_reason"));

                    // Index 0 is shown as checked at first, but cancellation_id is set only when a
                    // row is tapped.
                    alertDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The index is read from the list's checked position after dismissing;
                            // it selects both the id and the label text.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            cancellation_id = itemsIDS[selectedPosition];
                            txt_reason.setText(items[selectedPosition]);
                            // The custom text is cleared on every choice, so for ids other than
                            // 490 the request sends an empty other_cancellation_reason.
                            txt_custom_reason.setText("");
                            // Only the id 490 shows the free-text box; any other id hides it.
                            if(cancellation_id.equalsIgnoreCase("490")){
                                txt_custom_reason.setVisibility(View.VISIBLE);
                            }else{
                                txt_custom_reason.setVisibility(View.GONE);
                            }
                        }
                    });
                    alertDialog.show();
                } catch (Exception ex) {
                }
            }
        });

        // One callback per view, handed to every WebService request that the submit button below
        // makes.
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String responseJson) {
                Global.ShowLog("responseJson = " + responseJson);
                try {
                    // A reply missing the response or message key throws and is swallowed, so
                    // nothing is shown.
                    JSONObject json = new JSONObject(responseJson);
                    WebService.response = json.getString("response");
                    WebService.message = json.getString("message");
                    if (WebService.response.equalsIgnoreCase("success")) {

                                // Sets gotoHome before calling the back step, so the flag is
                                // already true while that step runs.
                                Global.gotoHome = true;
                                Global.FragmentBackButtonClick(getActivity());

                    } else {
                        // The server message is used as a language key, and the result is shown in
                        // an alert.
                        Global.ShowAlertMessage(getActivity(), Global.keyValue(getActivity(), WebService.message));
                    }
                } catch (Exception ex) {}
            }
        };
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Global.CheckInternetConnectivity(getActivity())) {

                    // Blocks submission until a reason has been picked in the dialog.
                    if(cancellation_id.equalsIgnoreCase("")){
                        Toast.makeText(getActivity(), Global.keyValue(getActivity(), "alert_cancel_reason"), Toast.LENGTH_SHORT).show();
                    }
                    else{
                        String _reason = txt_custom_reason.getText().toString();
                        // The 490 reason also needs non-empty custom text; other reasons pass with
                        // whatever the box holds, which is empty after a selection.
                        if(cancellation_id.equalsIgnoreCase("490") && _reason.equalsIgnoreCase("")){
                            Toast.makeText(getActivity(), Global.keyValue(getActivity(), "alert_cancel_reason"), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            try {
                                Global.HideKeyBoard(getActivity(), btn_submit);
                                JSONObject job = new JSONObject();
                                job.put("action", "vendor_cancel_job");
                                job.put("language_id", Global.language_id);
                                job.put("default_language_id", Global.default_language_id);
                                // If the selected job has no job_id, getString throws, the
                                // exception is swallowed and no request is made.
                                job.put("job_id", Global.selected_job.getString("job_id"));
                                job.put("vendor_id",Global.user_id );
                                job.put("cancellation_id",cancellation_id );
                                job.put("other_cancellation_reason", _reason);
                                // The request body and mCallback go to a new WebService; the reply
                                // is handled in mCallback.onServiceResponse.
                                mWebService = new WebService(getActivity(), job.toString(), mCallback, false, null);
                            } catch (Exception ex) {}
                        }
                    }
                }
            }
        });

        return view;
    }

    private WebService mWebService;
    private WebService.myCallback mCallback;

 
   /**
    * Rebuilds Global.reasons from the cached cancellation_reasons JSON array, replacing any
    * earlier list.
    */
   public void GetReasons() {
       try {
            Global.reasons = new ArrayList<reasonArray>();
            String response = Global.ReadFileFromAppCache(getActivity(), "cancellation_reasons");
            // An empty cache or the literal string null leaves the list empty, so the dialog has
            // no items.
            if (response.equalsIgnoreCase("") || response.equalsIgnoreCase("null")) {
            } else {
                JSONArray  jArray = new JSONArray(response);
                //Opening JSONArray
                for (int i = 0; i < jArray.length(); i++) {
                    // Each element is reparsed from its string form; an element missing either key
                    // throws, ending the loop and keeping only the reasons before it.
                    JSONObject jObject = new JSONObject(jArray.get(i).toString());
                    reasonArray obj = new reasonArray();

                    obj.cancellation_id = jObject.getString("cancellation_id");
                    obj.cancellation_reason = jObject.getString("cancellation_reason");
                    Global.reasons.add(obj);
                }
            }
        } catch (Exception ex) {
        }
    }

}
