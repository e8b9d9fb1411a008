/*
 * Runs a drawer activity whose side menu swaps fragments into one content frame, with the menu
 * chosen by whether a user id is cached. onCreate restores language settings and binds header and
 * menu views into static fields. A delayed task then builds the drawer, fills Global.menu_items
 * and its rows, and opens the saved index through SideMenuClickHandler, which routes to MenuClick,
 * the signup screen or a logout prompt. The selected index, back tag, user id and language values
 * live in Global and are shared by these paths. Logout and language change persist state, start an
 * activity and finish this one.
 */
package com.selsanor.vendor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selsanor.vendor.custom.Global;
import com.selsanor.vendor.custom.LocationMonitoringService;
import com.selsanor.vendor.custom.WebService;
import com.selsanor.vendor.custom.array.MenuArray;
import com.selsanor.vendor.custom.views.AutofitLayout;
import com.selsanor.vendor.custom.views.AutofitTextViewWithFont;
import com.selsanor.vendor.fragments.BlankFragment;
import com.selsanor.vendor.fragments.HomeFragment;
import com.selsanor.vendor.fragments.ReviewsFragment;
import com.selsanor.vendor.fragments.SettingsFragment;
import com.selsanor.vendor.fragments.WebviewFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SlideMenuViewController extends FragmentActivity {
    /**
     * Static, so each of these holds the views bound by the most recent onCreate of this activity
     * class, not those of a particular instance.
     */
    public static DrawerLayout mDrawerLayout;
    public static ActionBarDrawerToggle mDrawerToggle;

    public static TextView txt_version_number, txt_user_name;

    public static ImageView btn_right, btn_left;
    public static AutofitTextViewWithFont txt_heading,btn_right_text;
    public static RelativeLayout layout_menu, layout_content, layout_parent, layout_header, layout_header_bg, layout_content_data_keyboard,layout_right;
    public static AutofitLayout txt_heading_view, btn_right_text_view;

    public static LinearLayout layout_menu_items;
    /**
     * Assigned in onCreate and used by PrepareSideMenu to inflate one row per menu entry, so
     * PrepareSideMenu must not run before onCreate has set it.
     */
    private LayoutInflater inflater = null;
    /**
     * Holds the application context, not the activity, so it outlives any single instance of this
     * screen.
     */
    public static Context mContext;

    /**
     * Four icon tables of ten entries each, every entry the same transparent drawable; row icons
     * are taken from MenuArray.icon in PrepareSideMenu instead.
     */
    public static Integer[] menuIconsWithoutLogin = {R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent};
    public static Integer[] menuIconsWhiteWithoutLogin = {R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent};
    public static Integer[] menuIconsWithLogin = {R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent};
    public static Integer[] menuIconsWhiteWithLogin = {R.drawable.img_transparent, R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent, R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent,R.drawable.img_transparent};

    /**
     * Replaced on every LogOut call; the callback carries the handling of the logout response.
     */
    private WebService mWebService;
    private WebService.myCallback mCallback;
    public static ImageView btn_change_language,img_user_reviews;
    /**
     * Static, so its value survives across instances; onKeyDown stamps it with the time of each
     * first back press.
     */
    private static long back_pressed;
    /**
     * Scratch reference reused while building Global.menu_items; after PrepareSideMenu it points
     * at the last entry added.
     */
    private MenuArray items;

    /**
     * Consumes every first back press (repeat count 0), so the default handling never finishes
     * this activity from the back key. Navigation happens only when Global.isBackFunctionally is
     * set, and the flag is cleared before FragmentBackButtonClick so a second press does nothing
     * until something sets it again. Held or repeated key events fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (Global.isBackFunctionally) {
                Global.isBackFunctionally = false;
                Global.ReleaseMemoryOnBackButton();
                Global.ShowLog("device_back_tag = " + Global.device_back_tag);
                // A back press from the job_detail screen also raises Global.gotoHome before the
                // shared back handler runs, so that handler sees the flag.
                if (Global.device_back_tag.equalsIgnoreCase("job_detail")) {
                    Global.gotoHome = true;
                }
                Global.FragmentBackButtonClick(SlideMenuViewController.this);
            }
            back_pressed = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the screen on while the activity is visible; onStop clears the flag again, and a
     * successful logout clears it too.
     */
    @Override
    protected void onStart() {
        Global.ShowLog("start");
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();
    }


    @Override
    protected void onStop() {
        Global.ShowLog("stop");
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * Refreshes the screen size on every resume so Global.deviceHeight and deviceWidth match the
     * current orientation, keeps the soft keyboard hidden and marks the location service as
     * running. When Global.isUpdateMenu has been raised, the drawer, menu rows and icon state are
     * rebuilt here and the flag is lowered, so one request gives one rebuild.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        LocationMonitoringService.is_run = true;

        Global.ShowLog("isUpdateMenu = " + Global.isUpdateMenu);
        Global.setLocationService(Global.mController);
        if (Global.isUpdateMenu) {
            Global.isUpdateMenu = false;
            // The order matters: UpdateMenuShade touches the icon views that PrepareSideMenu
            // stores on each menu entry, and PrepareSideMenu uses the list it has just rebuilt.
            setupDrawer();
            PrepareSideMenu();
            UpdateMenuShade();
        }
    }

    /**
     * Switches the app font through Global, makes the locale the JVM default and pushes it into
     * this activity's Resources configuration, so strings and layouts resolved afterwards use it.
     * The Configuration is built fresh, so the locale is the only field set on it.
     */
    private void UpdateResources(Locale locale) {
        Global.ChangeAppFontFromLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        Global.ReleaseMemoryOnDestory();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language state is loaded from the app cache before any view is inflated, and
        // UpdateResources applies the stored language so that setContentView resolves resources in
        // it.
        Global.app_language = Global.ReadFileFromAppCache(SlideMenuViewController.this, "app_language");
        Global.language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_id");
        Global.default_language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "default_language_id");
        Global.language_data = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_data");
        Global.languageObj = Global.getLanguage(Global.language_data);
        UpdateResources(new Locale(Global.app_language));

        setContentView(R.layout.activity_slidemenu);
        // Global.mController is the handle that onResume and the delayed start-up task below pass
        // on, so it must be set before either runs.
        Global.mController = this;
        mContext = this.getApplicationContext();
        txt_heading_view = (AutofitLayout) findViewById(R.id.txt_heading_view);
        layout_parent = (RelativeLayout) findViewById(R.id.layout_parent);
        layout_content_data_keyboard = (RelativeLayout) findViewById(R.id.layout_content_data_keyboard);
        layout_header = (RelativeLayout) findViewById(R.id.layout_header);
        layout_header_bg = (RelativeLayout) findViewById(R.id.layout_header_bg);
        layout_right = (RelativeLayout) findViewById(R.id.layout_right);
        btn_right_text_view=(AutofitLayout) findViewById(R.id.abc);
        btn_right = (ImageView) findViewById(R.id.btn_nav_right);
        img_user_reviews = (ImageView) findViewById(R.id.img_user_reviews);
        btn_change_language = (ImageView) findViewById(R.id.btn_change_language);
        btn_left = (ImageView) findViewById(R.id.btn_nav_left);
        btn_right_text = (AutofitTextViewWithFont) findViewById(R.id.btn_right_text);
        txt_heading = (AutofitTextViewWithFont) findViewById(R.id.txt_heading);
        layout_menu = (RelativeLayout) findViewById(R.id.layout_menu);
        layout_content = (RelativeLayout) findViewById(R.id.layout_content);
        layout_menu_items = (LinearLayout) findViewById(R.id.layout_menu_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        txt_user_name = (TextView) findViewById(R.id.txt_user_name);
        txt_version_number = (TextView) findViewById(R.id.txt_version_number);
        Global.SetView(SlideMenuViewController.this, txt_user_name, true);
        Global.SetView(SlideMenuViewController.this, txt_version_number, false);
        inflater = (LayoutInflater) SlideMenuViewController.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Global.SetView(SlideMenuViewController.this, txt_heading, true);
        Global.SetView(SlideMenuViewController.this, btn_right_text, true);

        // The heading and the right-hand button text shrink or grow to fit between
        // Global.minTextSize and Global.maxHeadingTextSize.
        txt_heading.setMinTextSize(Global.minTextSize);
        txt_heading.setMaxTextSize(Global.maxHeadingTextSize);
        btn_right_text.setMinTextSize(Global.minTextSize);
        btn_right_text.setMaxTextSize(Global.maxHeadingTextSize);

        // Shows the localized current_version label, a space and the integer versionCode, e.g. the
        // label followed by " 12". If the package lookup throws, the text stays as the layout
        // defined it.
        try {
            int versionCode = SlideMenuViewController.this.getPackageManager().getPackageInfo(SlideMenuViewController.this.getPackageName(), 0).versionCode;
            txt_version_number.setText(Global.keyValue(SlideMenuViewController.this, "current_version") + " " + versionCode);
        } catch (Exception localException1) {
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;
        // The drawer is the screen width less 100 dp. On a 1080 px wide screen where dpToPx(100)
        // gives 300, the menu is 780 px wide, and its height is the full display height.
        Global.slideMenuWidth = (Global.deviceWidth - Global.dpToPx(100));
        int viewHeight = (Global.deviceHeight);
        Global.ShowLog("viewHeight = " + viewHeight + " , deviceHeight = "
                + Global.deviceHeight);
        // The cast holds only while layout_menu's direct parent is the DrawerLayout; under another
        // parent getLayoutParams returns a different type and the cast throws.
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) layout_menu
                .getLayoutParams();
        layoutParams.width = Global.slideMenuWidth;
        layoutParams.height = viewHeight;
        layout_menu.setLayoutParams(layoutParams);

        // Runs after every layout pass of the content container. heightDiff is the root view
        // height minus the height of the visible window frame, so it grows when the soft keyboard
        // or system bars cover part of the window. Whatever the difference, the container is given
        // MATCH_PARENT size with zero top and bottom margins, and an exception leaves the previous
        // params in place.
        layout_content_data_keyboard.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    Rect r = new Rect();
                                    layout_content_data_keyboard
                                            .getWindowVisibleDisplayFrame(r);

                                    int heightDiff = layout_content_data_keyboard
                                            .getRootView().getHeight()
                                            - (r.bottom - r.top);
                                    RelativeLayout.LayoutParams parameters =
                                            new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    RelativeLayout.LayoutParams.MATCH_PARENT);
                                    if (heightDiff > Global.dpToPx(23)) {
                                        int keyboardHeight = heightDiff - Global.dpToPx(23);
                                    }

                                    parameters.bottomMargin = 0;
                                    parameters.topMargin = 0;
                                    layout_content_data_keyboard
                                            .setLayoutParams(parameters);
                                } catch (Exception localException) {
                                }
                            }
                        });

        // The tag records the language active when the activity was built. The image shows the
        // other language's button, btn_ar under "en" and btn_en otherwise, so any value other than
        // "en" is handled like "ar".
        btn_change_language.setTag(Global.app_language);
        if (Global.app_language.equalsIgnoreCase("en")) {
            btn_change_language.setImageResource(R.drawable.btn_ar);
        } else {
            btn_change_language.setImageResource(R.drawable.btn_en);
        }
        // A click flips app_language and language_id to the other pair, deciding from the tag
        // rather than Global.app_language, then posts message 1 to ChangeLanguageHandler, which
        // persists the choice and restarts this activity. The tag itself is left unchanged because
        // the restart sets it again.
        btn_change_language.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View v) {
                                                       if (btn_change_language.getTag().toString().equalsIgnoreCase("en")) {
                                                           Global.app_language = "ar";
                                                           Global.language_id = "1";
                                                       } else {
                                                           Global.app_language = "en";
                                                           Global.language_id = "2";
                                                       }
                                                       Message msg = new Message();
                                                       msg.what = 1;
                                                       ChangeLanguageHandler.sendMessage(msg);
                                                   }
                                               }
        );

        // The drawer and menu are built 10 ms after onCreate instead of inline. Because of that,
        // onPostCreate's syncState runs before setupDrawer has made a toggle for this instance,
        // and its try block absorbs the result.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateResources(new Locale(Global.app_language));
                // PrepareSideMenu must come before SideMenuClickHandler, which looks up
                // Global.menu_items at Global.initIndex; an index past the end of the list built
                // for the current sign-in state throws there.
                setupDrawer();
                PrepareSideMenu();
                SideMenuClickHandler(Global.initIndex);
                mDrawerLayout.closeDrawer(layout_menu);


                // Firebase accepts setPersistenceEnabled only before the database instance is
                // first used. A repeat call, as on a later re-creation of this activity, throws,
                // and the empty catch ignores it.
                if (Global.isFirebaseChating) {
                    try {
                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                        firebaseDatabase.setPersistenceEnabled(true);
                    } catch (Exception e) {

                    }
                }

                // Starting an already running service delivers another start request to it rather
                // than creating a second instance.
                Intent i ;
                i = new Intent(Global.mController, LocationMonitoringService.class);
                startService(i);


            }
        }, 10);

    }

    /**
     * Entry point for every menu row click and for the start-up selection. It first refreshes the
     * screen size and the drawer's profile details; everything else runs only when
     * Global.CheckInternetConnectivity passes, so offline the click does nothing more. The user_id
     * is reread from the cache on each click, so the branch follows the stored sign-in state even
     * if the menu was built under another one. Index 5 is special in both states, while every
     * other index goes through MenuClick.
     */
    public void SideMenuClickHandler(int index) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        SlideMenuViewController.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Global.deviceHeight = displayMetrics.heightPixels;
        Global.deviceWidth = displayMetrics.widthPixels;
        // The log line indexes Global.menu_items before any check, so an index outside the list
        // throws IndexOutOfBoundsException here.
        Global.ShowLog("menu_items = " + Global.menu_items.get(index).title + " , index = " + index);
        Global.UpdateSideMenuProfileDetails(SlideMenuViewController.this);
        if (Global.CheckInternetConnectivity(SlideMenuViewController.this)) {
            Global.UpdateDeviceToken(SlideMenuViewController.this);
            Global.HideKeyBoard(SlideMenuViewController.this, txt_heading);
            Global.ReleaseMemoryOnBackButton();
            mDrawerLayout.closeDrawer(layout_menu);
            Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");
            // An empty id and the literal string "null" both count as signed out, matching the
            // test PrepareSideMenu used to choose the menu.
            if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
                // When signed out, index 5 starts the signup screen instead of swapping a
                // fragment. The current activity stays below it.
                if (index == 5) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(SlideMenuViewController.this, SignupViewController.class);
                    SlideMenuViewController.this.startActivity(intent);
                    if (Global.isAnimatedSwitching) {
                        SlideMenuViewController.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                    return;
                }
                Global.clickedMenuIndex = index;
                MenuClick();
            } else {
                if (index == 5) {
                    // Back presses and outside touches cannot dismiss the confirmation. Only "yes"
                    // goes on to LogOut, which makes its own connectivity check before calling the
                    // server.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SlideMenuViewController.this, Global.dialog_theme);
                    builder.setCancelable(false);
                    builder.setMessage(Global.keyValue(SlideMenuViewController.this, "alert_logout"));
                    builder.setPositiveButton(Global.keyValue(SlideMenuViewController.this, "yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            LogOut();
                        }
                    });

                    builder.setNegativeButton(Global.keyValue(SlideMenuViewController.this, "no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    Global.clickedMenuIndex = index;
                    MenuClick();
                }
            }
        }
    }

    /**
     * Shows the entry at Global.clickedMenuIndex, which callers set beforehand. It clears the back
     * state and saves the index as Global.initIndex, so the start-up task reopens that entry if
     * the activity is built again without a reset. It sets the heading to the upper-cased title
     * and replaces content_frame with one fragment, adding each change to the back stack. The
     * fragment an index maps to depends on the sign-in state, and any index without its own
     * mapping falls back to BlankFragment.
     */
    public void MenuClick() {
        Global.isBackFunctionally = false;
        Global.device_back_tag = "";
        Global.initIndex = Global.clickedMenuIndex;

        UpdateMenuShade();
        txt_heading.setText(Global.menu_items.get(Global.clickedMenuIndex).title);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Signed out, only index 0 opens its own screen and indexes 1 to 4 land on BlankFragment.
        // Index 5 never arrives here because SideMenuClickHandler starts signup instead.
        if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
            if (Global.clickedMenuIndex == 0) {
                // Only the home entry uses a named back-stack entry, and device_back_tag records
                // it for the back handling in onKeyDown; every other entry uses an empty name.
                Global.device_back_tag = "home";
                transaction.replace(R.id.content_frame, new HomeFragment());
                transaction.addToBackStack(Global.device_back_tag);
                transaction.commit();
            } else {
                transaction.replace(R.id.content_frame, new BlankFragment());
                transaction.addToBackStack("");
                transaction.commit();
            }
        } else {
            if (Global.clickedMenuIndex == 0) {
                Global.device_back_tag = "home";
                transaction.replace(R.id.content_frame, new HomeFragment());
                transaction.addToBackStack(Global.device_back_tag);
                transaction.commit();
            } else if (Global.clickedMenuIndex == 1) {
                transaction.replace(R.id.content_frame, new ReviewsFragment());
                transaction.addToBackStack("");
                transaction.commit();
            } else if (Global.clickedMenuIndex == 2) {
                // Both password globals are blanked before the settings screen opens, so values
                // from an earlier visit do not carry over.
                Global.old_password = "";
                Global.new_password = "";
                transaction.replace(R.id.content_frame, new SettingsFragment());
                transaction.addToBackStack("");
                transaction.commit();
            } else if (Global.clickedMenuIndex == 3) {
                // With language_id "2" the link becomes static_pages_link followed by
                // "2-contact-us.html", so the contact page follows the selected language.
                Global.webviewLink = WebService.static_pages_link + Global.language_id + "-contact-us.html";
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                transaction.replace(R.id.content_frame, new WebviewFragment());
                transaction.addToBackStack("");
                transaction.commit();
            } else if (Global.clickedMenuIndex == 4) {
                // With user id 42 the link is domain_name followed by
                // "/driver-leader-board.php?uid=42".
                Global.webviewLink = WebService.domain_name +"/driver-leader-board.php?uid="+Global.user_id;
                Global.webviewHeading = Global.menu_items.get(Global.clickedMenuIndex).title;
                transaction.replace(R.id.content_frame, new WebviewFragment());
                transaction.addToBackStack("");
                transaction.commit();
            }else {
                transaction.replace(R.id.content_frame, new BlankFragment());
                transaction.addToBackStack("");
                transaction.commit();
            }
        }
    }

    /**
     * Syncs the drawer indicator with the drawer state. Any exception, including one from a toggle
     * that has not been created yet, is swallowed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            mDrawerToggle.syncState();
        } catch (Exception localException) {
        }
    }

    /**
     * Rebuilds Global.menu_items and the drawer rows from scratch, choosing one of two six-entry
     * lists by the cached user id. Positions matter because MenuClick and SideMenuClickHandler
     * dispatch on the index. Signed out, the order is how it works, rate card, terms, contact, a
     * spacer and login/signup; signed in, it is jobs, reviews, settings, contact, leader board and
     * sign out. Each entry's view references start as null and are filled by the row loop below.
     */
    private void PrepareSideMenu() {
        layout_menu_items.removeAllViews();
        Global.menu_items = new ArrayList<MenuArray>();

        Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");
        Global.ShowLog("user_id = " + Global.user_id);
        if (Global.user_id.equalsIgnoreCase("") || Global.user_id.equalsIgnoreCase("null")) {
            // how it works
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "how_it_works").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "how_it_works");
            items.icon = R.drawable.icon_how_it_works;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // rate card
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "rate_card").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "rate_card");
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // terms and conditions
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "terms_conditions").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "terms_conditions");
            items.icon = R.drawable.icon_terms_condition;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // contact us
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "contact_us").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "contact_us");
            items.icon = R.drawable.icon_contact_us;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // Placeholder entry whose literal menuText "space" makes the row loop leave it blank
            // and unclickable, which keeps login/signup at index 5.
            items = new MenuArray();
            items.title = "space";
            items.menuText = "space";
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // login / signup
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "login_signup").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "login_signup");
            items.icon = R.drawable.img_transparent;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);
        } else {

            // jobs
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "jobs").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "jobs");
            items.icon = R.drawable.icon_address;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // reviews
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "reviews").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "reviews");
            items.icon = R.drawable.icon_reviews;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // settings
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "settings").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "settings");
            items.icon = R.drawable.icon_settings;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // contact us
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "contact_us").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "contact_us");
            items.icon = R.drawable.icon_contact_us;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // leader board
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "leader_board").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "leader_board");
            items.icon = R.drawable.icon_contact_us;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

            // sign out
            items = new MenuArray();
            items.title = Global.keyValue(SlideMenuViewController.this, "signout").toUpperCase();
            items.menuText = Global.keyValue(SlideMenuViewController.this, "signout");
            items.icon = R.drawable.icon_signout;
            items.layout_main = null;
            items.imageview_icon = null;
            items.textview_autofit = null;
            Global.menu_items.add(items);

        }

        // Inflates one row per entry in list order, so a row's position in layout_menu_items
        // equals its list index. The index is stored as a string tag on the text view and parsed
        // back in the click listener, so the same listener code serves every row.
        for (int i = 0; i < Global.menu_items.size(); i++) {
            final View row = inflater.inflate(R.layout.row_menu, null);
            final ImageView imageview_icon = (ImageView) row.findViewById(R.id.img_icon);
            final AutofitTextViewWithFont textview_autofit = (AutofitTextViewWithFont) row.findViewById(R.id.txt);
            final RelativeLayout layout_main = (RelativeLayout) row.findViewById(R.id.layout_menu_row_bg);
            textview_autofit.setMinTextSize(Global.minTextSize);
            textview_autofit.setMaxTextSize(Global.maxTextSize);

            final String row_title = Global.menu_items.get(i).menuText;

            Global.SetView(getApplicationContext(), textview_autofit, true);
            textview_autofit.setTag(i + "");
            textview_autofit.setText("");
            // Every row's icon is set to GONE before the spacer check, and nothing later in this
            // method makes it visible again, so the icon loaded below is not shown.
            imageview_icon.setVisibility(View.GONE);

            if (!Global.menu_items.get(i).menuText.equalsIgnoreCase("space")) {
                imageview_icon.setImageResource(Global.menu_items.get(i).icon);
                textview_autofit.setText(row_title);
                textview_autofit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final int pos = Integer.parseInt(arg0.getTag().toString());
                        SideMenuClickHandler(pos);
                    }
                });
            }
            // Storing the row's views on its entry lets UpdateMenuShade reach each row through
            // Global.menu_items without searching the layout.
            Global.menu_items.get(i).layout_main = layout_main;
            Global.menu_items.get(i).imageview_icon = imageview_icon;
            Global.menu_items.get(i).textview_autofit = textview_autofit;
            layout_menu_items.addView(row);
        }
    }

    /**
     * True between onDrawerOpened and onDrawerClosed; onDrawerSlide reads it to decide how the
     * content is scaled.
     */
    boolean isMenuOpen = false;

    /**
     * Builds a new ActionBarDrawerToggle on each call and registers it as the drawer listener,
     * replacing the one in the static mDrawerToggle. Opening and closing both resync the
     * indicator, rebuild the options menu, bring the menu panel to the front and hide the
     * keyboard. Sliding moves and shrinks layout_content alongside the panel.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                isMenuOpen = true;
                try {
                    mDrawerToggle.syncState();
                } catch (Exception localException) {
                }
                invalidateOptionsMenu();
                layout_menu.bringToFront();
                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, layout_menu);
                } catch (Exception localException2) {
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                isMenuOpen = false;
                try {
                    mDrawerToggle.syncState();
                } catch (Exception localException) {
                }
                invalidateOptionsMenu();
                layout_menu.bringToFront();
                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, layout_menu);
                } catch (Exception localException2) {
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                try {
                    Global.HideKeyBoard(SlideMenuViewController.this, mDrawerLayout);
                } catch (Exception localException2) {
                }

                try {
                    float moveFactor = (layout_menu.getWidth() * slideOffset);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        String direction = getString(R.string.is_rtl);
                        // The scale only changes for offsets up to 0.29. While the drawer is open,
                        // the scale is 1 minus the offset, so at 0.1 the content is at 0.9 and it
                        // returns to full size as the drawer closes. While the drawer is closed,
                        // any small offset sets the fixed scale 0.71000004, and larger offsets
                        // keep whatever scale was last set.
                        if (slideOffset <= 0.29f) {

                            float interpolatedTime = isMenuOpen ? 1 - slideOffset : 0.71000004f;

                            layout_content.setScaleX(interpolatedTime);
                            layout_content.setScaleY(interpolatedTime);
                        }

                        float limit = Global.slideMenuWidth + Global.dpToPx(20);

                        if (moveFactor < limit) {
                            if (direction.equalsIgnoreCase("yes")) {
                                layout_content.setTranslationX(moveFactor * -1);
                            } else {
                                layout_content.setTranslationX(moveFactor);
                            }
                        }
                    } else {

                        // Below API 11 the content is moved by a zero-length TranslateAnimation
                        // from the previous offset to the new one. setFillAfter holds it there,
                        // and lastTranslate keeps the end point as the start of the next step. A
                        // view animation like this moves only the drawing, not the layout
                        // position.
                        TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                        anim.setDuration(0);
                        anim.setFillAfter(true);
                        layout_content.startAnimation(anim);

                        lastTranslate = moveFactor;
                    }

                } catch (Exception localException) {
                }
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        try {
            // A transparent scrim leaves the content undimmed while the panel is out.
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        } catch (Exception localException) {
        }
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Last horizontal offset applied by the pre-API 11 animation path; it starts at 0, which
     * matches a closed drawer.
     */
    private float lastTranslate = 0.0f;

    /**
     * Clears the bitmap on the icon view of every entry but the last, since the loop stops at size
     * minus 1; a list of zero or one entries is left untouched. It needs the icon views that
     * PrepareSideMenu attaches, so an entry whose imageview_icon is still null makes it throw.
     */
    public static void UpdateMenuShade() {
        for (int i = 0; i < Global.menu_items.size() - 1; i++) {
            if (i < Global.menu_items.size()) {
                Global.menu_items.get(i).imageview_icon.setImageBitmap(null);
            }
        }
    }


    /**
     * Sends a do_logout request with the language ids and the cached user id, but only when
     * connectivity is present; otherwise nothing happens. The callback is created first so it
     * exists when the WebService is constructed with it.
     */
    @SuppressLint("HandlerLeak")
    public void LogOut() {
        mCallback = new WebService.myCallback() {
            @Override
            public void onServiceResponse(String cbResponse) {
                try {

                    JSONObject jobj = new JSONObject(cbResponse);
                    WebService.message = jobj.getString("message");
                    WebService.response = jobj.getString("response");

                    // A "success" response and a "user_not_found" message are both treated as
                    // signed out, so a user the server no longer knows is still logged out
                    // locally.
                    if (WebService.response.equalsIgnoreCase("success") || WebService.message.equalsIgnoreCase("user_not_found")) {

                        SlideMenuViewController.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        LocationMonitoringService.is_run = false;

                        if (Global.isFirebaseChating) {
                            try {
                                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                                firebaseAuth.signOut();
                            } catch (Exception e) {
                            }
                        }

                        // Clearing user_id in the cache is what makes later menu builds and clicks
                        // take the signed-out branches. The other cached keys are blanked with it,
                        // and both indexes return to 0 so the next start opens the first entry.
                        Global.user_id = "";
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "dashboard");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, Global.user_id, "user_id");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "profile_data");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "verification_code");
                        Global.StoreFileToAppCache(SlideMenuViewController.this, "", "firebase_user");
                        Global.initIndex = 0;
                        Global.clickedMenuIndex = 0;
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(SlideMenuViewController.this, LoginViewController.class);
                        SlideMenuViewController.this.startActivity(intent);
                        SlideMenuViewController.this.finish();
                        if (Global.isAnimatedSwitching) {
                            SlideMenuViewController.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                        return;
                    }

                    // Any other response lowers Global.isUpdateMenu and lets Global report the
                    // error. Parse failures, such as a missing message or response key, are
                    // swallowed, and the user stays signed in.
                    Global.isUpdateMenu = false;
                    Global.ServiceResponseError(SlideMenuViewController.this);
                } catch (Exception e) {
                }
            }
        };
        Global.user_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "user_id");
        if (Global.CheckInternetConnectivity(SlideMenuViewController.this)) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("action", "do_logout");
                jObj.put("language_id", Global.language_id);
                jObj.put("default_language_id", Global.default_language_id);
                jObj.put("user_id", Global.user_id);

                mWebService = new WebService(SlideMenuViewController.this, jObj.toString(), mCallback, false, null);
            } catch (Exception e) {

            }
        }
    }

    /**
     * On message 1, writes the language globals to the cache and reads them back, so the globals
     * end up exactly as stored. It then applies the locale, resets both menu indexes to 0 and
     * replaces this activity with the login screen. Other message codes are ignored.
     */
    public Handler ResponseHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.language_id, "language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.default_language_id, "default_language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.app_language, "app_language");
                Global.app_language = Global.ReadFileFromAppCache(SlideMenuViewController.this, "app_language");
                Global.language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_id");
                Global.default_language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "default_language_id");
                Global.language_data = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_data");
                Global.languageObj = Global.getLanguage(Global.language_data);
                UpdateResources(new Locale(Global.app_language));
                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(SlideMenuViewController.this, LoginViewController.class);
                SlideMenuViewController.this.startActivity(i);
                SlideMenuViewController.this.finish();
                if (Global.isAnimatedSwitching) {
                    SlideMenuViewController.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Handles message 1 from the language button. Besides the same store-and-reload of the
     * language values, it clears the notification and chat flags and both menu indexes. It then
     * starts this activity class again with FLAG_ACTIVITY_CLEAR_TOP and finishes the current
     * instance, so the new one runs onCreate in the new locale and opens the first entry.
     * language_data is reread but not changed, so languageObj is rebuilt from the same cached
     * data.
     */
    public Handler ChangeLanguageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Global.isFromNotification = false;
                Global.isOpenChat = false;
                Global.initIndex = 0;
                Global.clickedMenuIndex = 0;
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.language_id, "language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.default_language_id, "default_language_id");
                Global.StoreFileToAppCache(SlideMenuViewController.this, Global.app_language, "app_language");
                Global.app_language = Global.ReadFileFromAppCache(SlideMenuViewController.this, "app_language");
                Global.language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_id");
                Global.default_language_id = Global.ReadFileFromAppCache(SlideMenuViewController.this, "default_language_id");
                Global.language_data = Global.ReadFileFromAppCache(SlideMenuViewController.this, "language_data");
                Global.languageObj = Global.getLanguage(Global.language_data);
                UpdateResources(new Locale(Global.app_language));
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(SlideMenuViewController.this, SlideMenuViewController.class);
                SlideMenuViewController.this.startActivity(i);
                SlideMenuViewController.this.finish();
                if (Global.isAnimatedSwitching) {
                    SlideMenuViewController.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                super.handleMessage(msg);
            }
        }
    };
}
