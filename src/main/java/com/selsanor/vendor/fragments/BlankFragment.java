/*
 * Shows an empty layout and sets up the app-wide header and slide menu for a top-level screen.
 * Each view creation reloads language settings from the app cache into Global and applies that
 * locale before inflating. It then sets static views held by SlideMenuViewController: the left
 * button opens the drawer, the right buttons are hidden, and drawer swiping depends on
 * Global.isFingerGestureEnable. Destroying the view calls Global.ReleaseMemoryOnDestory before the
 * framework teardown.
 */
package com.selsanor.vendor.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsanor.vendor.R;
import com.selsanor.vendor.SlideMenuViewController;
import com.selsanor.vendor.custom.Global;

import java.util.Locale;

public class BlankFragment extends Fragment {
    @Override
    public void onDestroyView() {
        Global.ReleaseMemoryOnDestory();
        super.onDestroyView();
    }

    /**
     * Applies the font for the current language, makes myLocale the default locale, and pushes a
     * configuration carrying only that locale into this fragment's resources.
     */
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
        // These are reread on every view creation, so a language saved to the cache elsewhere
        // takes effect here.
        Global.app_language = Global.ReadFileFromAppCache(getActivity(), "app_language");
        Global.language_id = Global.ReadFileFromAppCache(getActivity(), "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(getActivity(), "default_language_id");
        if(Global.language_data.equalsIgnoreCase("")){ Global.language_data = Global.ReadFileFromAppCache(getActivity(), "language_data");}
        // A language object whose string form is shorter than 10 characters is treated as not
        // loaded and is rebuilt from language_data, so the line above must run first.
        if(Global.languageObj.toString().length()<10){ Global.languageObj = Global.getLanguage(Global.language_data);}
        // Runs before inflate so the layout is built after the resources are switched to the
        // cached language.
        UpdateResources(new Locale(Global.app_language));

        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        Global.controllerName = "BlankFragment";
        Global.isBackFunctionally = false;
        Global.device_back_tag = "";

        SlideMenuViewController.txt_heading.setVisibility(View.VISIBLE);
        SlideMenuViewController.layout_header_bg.setBackgroundColor(getActivity().getResources().getColor(R.color.header_bg));
        SlideMenuViewController.layout_header.setVisibility(View.VISIBLE);
        // With gestures off the drawer is locked closed against swipes, but the menu button below
        // still opens it in code.
        if (Global.isFingerGestureEnable)
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            SlideMenuViewController.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        SlideMenuViewController.btn_right_text_view.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_right_text.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_right_text.setBackgroundColor(Color.TRANSPARENT);

        SlideMenuViewController.btn_right.setVisibility(View.INVISIBLE);
        SlideMenuViewController.btn_left.setVisibility(View.VISIBLE);
        SlideMenuViewController.btn_left.setImageResource(R.drawable.button_class_menu);
        SlideMenuViewController.btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//We call sliding menu on click of menu button
                SlideMenuViewController.mDrawerLayout.openDrawer(SlideMenuViewController.layout_menu);
            }
        });

        return view;
    }


    
}
