/*
 * Gives the main screen typed access to its logout, mode and notification buttons, the two
 * spinners and the web view. The one-argument inflate delegates with no parent, inflate delegates
 * to bind, and bind checks views in field order, btnLogout first and webView last, before building
 * the instance. The first absent view aborts construction with a NullPointerException rather than
 * leaving a null field.
 */
package com.galdezo.cgmphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galdezo.cgmphone.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialButton btnLogout;
    public final MaterialButton btnMode;
    public final MaterialButton btnNotif;
    public final Spinner spinnerBt;
    public final Spinner spinnerDevice;
    public final WebView webView;

    /**
     * Only bind calls this, with all six views already checked, so callers can use every public
     * field without null checks.
     */
    private ActivityMainBinding(LinearLayout rootView, MaterialButton btnLogout,
            MaterialButton btnMode, MaterialButton btnNotif, Spinner spinnerBt,
            Spinner spinnerDevice, WebView webView) {
        this.rootView = rootView;
        this.btnLogout = btnLogout;
        this.btnMode = btnMode;
        this.btnNotif = btnNotif;
        this.spinnerBt = spinnerBt;
        this.spinnerDevice = spinnerDevice;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and false, the view is inflated without layout params from a
        // container and is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Calling with attachToParent true and a null parent reaches parent.addView and throws,
        // since that null is not guarded.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // Break target: id is updated before each lookup, so if for example spinnerBt is missing,
        // id equals R.id.spinnerBt when control leaves this block.
        missingId: {
        id = R.id.btnLogout;
        MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
        if (btnLogout == null) {
            break missingId;
        }

        id = R.id.btnMode;
        MaterialButton btnMode = ViewBindings.findChildViewById(rootView, id);
        if (btnMode == null) {
            break missingId;
        }

        id = R.id.btnNotif;
        MaterialButton btnNotif = ViewBindings.findChildViewById(rootView, id);
        if (btnNotif == null) {
            break missingId;
        }

        id = R.id.spinnerBt;
        Spinner spinnerBt = ViewBindings.findChildViewById(rootView, id);
        if (spinnerBt == null) {
            break missingId;
        }

        id = R.id.spinnerDevice;
        Spinner spinnerDevice = ViewBindings.findChildViewById(rootView, id);
        if (spinnerDevice == null) {
            break missingId;
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            break missingId;
        }

        // The cast assumes the layout's root is a LinearLayout; another root view type would throw
        // ClassCastException here.
        return new ActivityMainBinding((LinearLayout) rootView, btnLogout, btnMode, btnNotif,
                spinnerBt, spinnerDevice, webView);
        }
        // Only reached by a break; the exception text carries the resource name of the last id
        // tried, which is the one found missing.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
