/*
 * Turns the login screen's layout into one object holding typed references to its button, two text
 * inputs, progress bar and error text. Both inflate overloads lead into bind, which looks each
 * view up by id in a fixed order and only then calls the private constructor. A finished binding
 * therefore never holds a missing view; the first absent view aborts with a NullPointerException
 * naming it.
 */
package com.galdezo.cgmphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galdezo.cgmphone.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialButton btnLogin;
    public final TextInputEditText etAccount;
    public final TextInputEditText etPassword;
    public final ProgressBar pb;
    public final TextView tvError;

    /**
     * Private so instances come only from bind, after every view has been found non-null.
     */
    private ActivityLoginBinding(LinearLayout rootView, MaterialButton btnLogin,
            TextInputEditText etAccount, TextInputEditText etPassword,
            ProgressBar pb, TextView tvError) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.etAccount = etAccount;
        this.etPassword = etPassword;
        this.pb = pb;
        this.tvError = tvError;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false and attaches by hand afterwards, so parent must be
        // non-null whenever attachToParent is true, or addView throws.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup writes its id before searching, so a break out of this labeled block leaves
        // id naming the first view that was absent. Success returns from inside the block instead.
        missingId: {
        id = R.id.btnLogin;
        MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null) {
            break missingId;
        }

        id = R.id.etAccount;
        TextInputEditText etAccount = ViewBindings.findChildViewById(rootView, id);
        if (etAccount == null) {
            break missingId;
        }

        id = R.id.etPassword;
        TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null) {
            break missingId;
        }

        id = R.id.pb;
        ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
        if (pb == null) {
            break missingId;
        }

        id = R.id.tvError;
        TextView tvError = ViewBindings.findChildViewById(rootView, id);
        if (tvError == null) {
            break missingId;
        }

        // The root must actually be a LinearLayout; any other root type fails this cast with
        // ClassCastException.
        return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, etAccount, etPassword,
                pb, tvError);
        }
        // Reached only by a break; the numeric id is resolved to its resource name so the message
        // names the missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
