/*
 * Builds the account screen with login, account, shortcut and settings entries, and routes taps to
 * other fragments through MainActivity.showFragment, so the host must be a MainActivity.
 * onViewCreated binds views and listeners, then either fills fixed retail values or reads
 * AccountInfo and calls refreshAccountState. The wwid observer calls the same method again on each
 * change. The observer is registered only when accounts are supported and is released in
 * onDestroyView. Entries that need an account check userInfo.isLoggedIn and show a login toast
 * otherwise.
 */
package com.torsazo.ticwear.appstore.ui.account;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.appstore.ui.applist.AppsHubFragment;
import com.torsazo.ticwear.appstore.ui.mylike.MyLikeFragment;
import com.torsazo.ticwear.appstore.ui.settings.AboutFragment;
import com.torsazo.ticwear.appstore.ui.settings.UpdateSettingsFragment;
import com.torsazo.ticwear.appstore.ui.watchface.PurchaseListFragment;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.ImageUrlHelper;
import com.torsazo.ticwear.appstore.utils.ToastUtils;
import com.torsazo.ticwear.appstore.utils.WearStateUtils;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.login.LoginHelper;

/**
 * Account page. In retail mode it shows a fixed placeholder account and ignores all clicks.
 * Otherwise it mirrors AccountInfo and, when an account is available, watches wwid for changes.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener {
    private View loginView;
    private View accountView;
    private View myWatchFaceView;
    private View myLikeView;
    private View signOutView;

    private ImageView headImage;
    private TextView nickText;
    private TextView accountText;

    /**
     * Null unless observeWwid ran; onDestroyView uses that to decide whether to unregister.
     */
    private ContentObserver wwidObserver;
    /**
     * Stays null in retail mode; onClick returns before using it there.
     */
    private AccountInfo userInfo;


    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginView = view.findViewById(R.id.login_view);
        accountView = view.findViewById(R.id.account_view);
        myWatchFaceView = view.findViewById(R.id.my_watch_face);
        myLikeView = view.findViewById(R.id.my_like);
        signOutView = view.findViewById(R.id.action_sign_out);

        headImage = (ImageView) view.findViewById(R.id.head_iv);
        nickText = (TextView) view.findViewById(R.id.nick_tv);
        accountText = (TextView) view.findViewById(R.id.account_tv);

        loginView.setOnClickListener(this);
        accountView.setOnClickListener(this);
        signOutView.setOnClickListener(this);
        view.findViewById(R.id.my_apps).setOnClickListener(this);
        view.findViewById(R.id.my_watch_face).setOnClickListener(this);
        view.findViewById(R.id.my_like).setOnClickListener(this);

        view.findViewById(R.id.action_update).setOnClickListener(this);
        view.findViewById(R.id.action_about).setOnClickListener(this);

        // Retail mode never reads AccountInfo or registers an observer; the shown values come from
        // resources and a fixed string.
        if (AppStateManager.getInstance().isRetailMode()) {
            if (AppUtil.isAccountSupported(getActivity())) {
                loginView.setVisibility(View.GONE);
                accountView.setVisibility(View.VISIBLE);
                nickText.setText(R.string.retail_default_name);
                accountText.setText("demo.user@mail.example");
                headImage.setImageResource(R.drawable.ic_account);

                myLikeView.setVisibility(View.VISIBLE);
                // The watch-face entry shows only in release builds; likes show whenever accounts
                // are supported.
                myWatchFaceView.setVisibility(AppUtil.isReleaseBuild() ? View.VISIBLE : View.GONE);
            } else {
                // Without account support in retail mode, all four account entries are hidden.
                loginView.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
                myWatchFaceView.setVisibility(View.GONE);
                myLikeView.setVisibility(View.GONE);
            }
        } else {
            // Assigned before observeWwid, whose onChange logs userInfo.getWwid().
            userInfo = AccountInfo.getInstance(getActivity());
            // listen for login state change
            if (AppUtil.isAccountSupported(getActivity())) {
                observeWwid();
            }
            refreshAccountState();
        }

    }

    /**
     * Picks the view from the wwid: a non-empty wwid shows the account card even without account
     * support; an empty one with support shows the login entry; an empty one without support
     * leaves the layout's defaults. The later blocks only switch entries to visible and never hide
     * them.
     */
    private void refreshAccountState() {
        boolean accountAvailable = AppUtil.isAccountSupported(getActivity());

        String wwid = AppUtil.getWwid(getActivity());
        if (!TextUtils.isEmpty(wwid)) {
            showLoggedIn();
        } else if (accountAvailable) {
            showLoggedOut();
        }

        if (AppUtil.isReleaseBuild() && accountAvailable) {
            myWatchFaceView.setVisibility(View.VISIBLE);
        }
        if (accountAvailable) {
            myLikeView.setVisibility(View.VISIBLE);
        }
        // Sign-out needs both account support and a logged-in AccountInfo, not just a wwid.
        if (accountAvailable && userInfo != null && userInfo.isLoggedIn()) {
            signOutView.setVisibility(View.VISIBLE);
        }
    }


    private void observeWwid() {
        // listen for wwid change.
        wwidObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Logger.log("AccountFragment", "wwid changed new value: " + userInfo.getWwid());
                refreshAccountState();
            }
        };
        // Registers on AccountInfo's URI with the "wwid" key; the same observer object is what
        // onDestroyView passes to unregisterObserver.
        AccountInfo.getInstance(getActivity()).registerObserver(AccountInfo.getInstance(getActivity()).getUri(),
                "wwid", wwidObserver);
    }

    @Override
    public void onDestroyView() {
        // Skipped when no observer was registered, as in retail mode or without account support.
        if (wwidObserver != null) {
            AccountInfo.getInstance(getActivity()).unregisterObserver(wwidObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // In retail mode every entry, sign-out included, does nothing.
        if (AppStateManager.getInstance().isRetailMode()) {
            return;
        }
        switch (v.getId()) {
            case R.id.my_watch_face:
                // Watch faces, likes and sign-out all require userInfo to be logged in; otherwise
                // a short login toast is shown.
                if (userInfo == null || !userInfo.isLoggedIn()) {
                    ToastUtils.showShortToast(R.string.please_login);
                } else {
                    ((MainActivity) getActivity()).showFragment(PurchaseListFragment.newInstance());
                }
                break;
            case R.id.login_view:
                // While the watch is connected, a tip is shown instead of starting login.
                if (WearStateUtils.isWearConnected()) {
                    ToastUtils.showShortToast(R.string.account_login_tip);
                } else {
                    LoginHelper.startLogin(getActivity(), false);
                }
                break;
            case R.id.my_like:
                if (userInfo == null || !userInfo.isLoggedIn()) {
                    ToastUtils.showShortToast(R.string.please_login);
                } else {
                    ((MainActivity) getActivity()).showFragment(MyLikeFragment.newInstance());
                }
                break;
            case R.id.my_apps:
                ((MainActivity) getActivity()).showFragment(AppsHubFragment.newInstance());
                break;
            case R.id.action_update:
                // Both settings entries log a page event before opening their fragment.
                trackPageEvent("auto_update", "settings", null);
                UpdateSettingsFragment updateSettingsFragment = UpdateSettingsFragment.newInstance();
                ((MainActivity) getActivity()).showFragment(updateSettingsFragment);
                break;
            case R.id.action_about:
                trackPageEvent("about", "settings", null);
                AboutFragment aboutFragment = AboutFragment.newInstance();
                ((MainActivity) getActivity()).showFragment(aboutFragment);
                break;
            // The default branch sits before the sign-out case; the switch still matches
            // R.id.action_sign_out by value, so the order changes nothing.
            default:
                break;
            case R.id.action_sign_out:
                if (userInfo == null || !userInfo.isLoggedIn()) {
                    ToastUtils.showShortToast(R.string.please_login);
                } else {
                    AppUtil.showLogoutDialog(getActivity());
                }
                break;
        }
    }

    private void showLoggedOut() {
        accountView.setVisibility(View.GONE);
        loginView.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on userInfo being set, which holds on the non-retail path that calls this method.
     */
    private void showLoggedIn() {
        loginView.setVisibility(View.GONE);
        accountView.setVisibility(View.VISIBLE);

        String nickName = userInfo.getNickName();
        nickText.setText(TextUtils.isEmpty(nickName) ? getString(R.string.account_nick_name_default) : nickName);

        accountText.setText(userInfo.getAccount());

        String headImageUrl = userInfo.getHeadImageUrl();
        if (TextUtils.isEmpty(headImageUrl)) {
            headImage.setImageResource(R.drawable.ic_account);
        } else {
            // The avatar URL is rebuilt for a square of action_circle_width pixels, then loaded
            // with the default icon as placeholder and cropped to a circle; an empty URL uses the
            // default icon directly.
            int circleWidth = getResources().getDimensionPixelSize(R.dimen.action_circle_width);
            headImageUrl =  ImageUrlHelper.buildUrl(headImageUrl, circleWidth, circleWidth);
            Glide.with(this).load(headImageUrl)
                    .placeholder(R.drawable.ic_account)
                    .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(getActivity())})
                    .into(headImage);
        }
    }

    @Override
    public String getPageName() {
        return "account";
    }
}
