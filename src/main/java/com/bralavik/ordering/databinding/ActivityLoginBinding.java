/*
 * Maps the login screen layout onto thirteen typed fields plus its root. inflate creates the tree
 * from R.layout.activity_login, adds it to a parent only when asked, and passes it to bind. bind
 * finds each child by id and throws on the first absent one; only then does it call the private
 * constructor, so a finished binding never holds a null widget. versionWrap is a FrameLayout found
 * by id like any widget and is separate from the root FrameLayout.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot; it is a different object from versionWrap,
     * although both are FrameLayouts.
     */
    @NonNull
    private final FrameLayout rootView;
    
    @NonNull
    public final ImageButton btnLangEs;
    @NonNull
    public final ImageButton btnLangZh;
    @NonNull
    public final Button btnLogin;
    @NonNull
    public final ImageButton btnSettings;
    @NonNull
    public final CheckBox cbRememberPassword;
    @NonNull
    public final EditText etPassword;
    @NonNull
    public final ImageView ivLogo;
    @NonNull
    public final Spinner spinnerUsers;
    @NonNull
    public final TextView tvFooter;
    @NonNull
    public final TextView tvLoginResult;
    @NonNull
    public final TextView tvVersion;
    @NonNull
    public final TextView tvVersionNew;
    @NonNull
    public final FrameLayout versionWrap;
    
    /**
     * Argument order must match the call at the end of bind. Several parameters share a type
     * (three ImageButtons and four TextViews), so a swapped pair would still compile but bind the
     * wrong widgets.
     */
    private ActivityLoginBinding(
            @NonNull FrameLayout rootView,
            @NonNull ImageButton btnLangEs,
            @NonNull ImageButton btnLangZh,
            @NonNull Button btnLogin,
            @NonNull ImageButton btnSettings,
            @NonNull CheckBox cbRememberPassword,
            @NonNull EditText etPassword,
            @NonNull ImageView ivLogo,
            @NonNull Spinner spinnerUsers,
            @NonNull TextView tvFooter,
            @NonNull TextView tvLoginResult,
            @NonNull TextView tvVersion,
            @NonNull TextView tvVersionNew,
            @NonNull FrameLayout versionWrap) {
        this.rootView = rootView;
        this.btnLangEs = btnLangEs;
        this.btnLangZh = btnLangZh;
        this.btnLogin = btnLogin;
        this.btnSettings = btnSettings;
        this.cbRememberPassword = cbRememberPassword;
        this.etPassword = etPassword;
        this.ivLogo = ivLogo;
        this.spinnerUsers = spinnerUsers;
        this.tvFooter = tvFooter;
        this.tvLoginResult = tvLoginResult;
        this.tvVersion = tvVersion;
        this.tvVersionNew = tvVersionNew;
        this.versionWrap = versionWrap;
    }
    
    /**
     * Returns the stored root, typed as FrameLayout.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
    
    /**
     * Same as inflate(inflater, null, false): a standalone view with nothing attached.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityLoginBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the return value as the inflated root. A non-null parent still
        // supplies layout parameters for that root.
        View view = inflater.inflate(R.layout.activity_login, parent, false);
        // Attaching is optional, and it requires a non-null parent.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    
    /**
     * Thirteen lookups in declaration order. The thrown NullPointerException carries the resource
     * name of the first missing id, resolved through the view's own Resources.
     */
    @NonNull
    public static ActivityLoginBinding bind(@NonNull View view) {
        // id is reused across all lookups, so each error message reports the id that was just
        // searched.
        int id = R.id.btnLangEs;
        ImageButton btnLangEs = ViewBindings.findChildViewById(view, id);
        if (btnLangEs == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnLangZh;
        ImageButton btnLangZh = ViewBindings.findChildViewById(view, id);
        if (btnLangZh == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(view, id);
        if (btnLogin == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnSettings;
        ImageButton btnSettings = ViewBindings.findChildViewById(view, id);
        if (btnSettings == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.cbRememberPassword;
        CheckBox cbRememberPassword = ViewBindings.findChildViewById(view, id);
        if (cbRememberPassword == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.etPassword;
        EditText etPassword = ViewBindings.findChildViewById(view, id);
        if (etPassword == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.ivLogo;
        ImageView ivLogo = ViewBindings.findChildViewById(view, id);
        if (ivLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.spinnerUsers;
        // The unchecked generic result is assigned to a Spinner here. A view with this id but of
        // another class fails with ClassCastException rather than at the null check below.
        Spinner spinnerUsers = ViewBindings.findChildViewById(view, id);
        if (spinnerUsers == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvFooter;
        TextView tvFooter = ViewBindings.findChildViewById(view, id);
        if (tvFooter == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvLoginResult;
        TextView tvLoginResult = ViewBindings.findChildViewById(view, id);
        if (tvLoginResult == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvVersion;
        TextView tvVersion = ViewBindings.findChildViewById(view, id);
        if (tvVersion == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvVersionNew;
        TextView tvVersionNew = ViewBindings.findChildViewById(view, id);
        if (tvVersionNew == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // versionWrap is searched among the root's descendants. The root itself is never a match,
        // even though it is also a FrameLayout.
        id = R.id.versionWrap;
        FrameLayout versionWrap = ViewBindings.findChildViewById(view, id);
        if (versionWrap == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // Runs only after all thirteen checks pass, and the cast requires a FrameLayout at the top
        // of the layout.
        return new ActivityLoginBinding((FrameLayout) view, btnLangEs, btnLangZh, btnLogin, btnSettings,
                cbRememberPassword, etPassword, ivLogo, spinnerUsers, tvFooter, tvLoginResult,
                tvVersion, tvVersionNew, versionWrap);
    }
}
