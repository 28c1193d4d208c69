/*
 * Binds the main layout, R.layout.activity_main, to two Button fields. inflate builds the tree and
 * optionally attaches it, and bind checks both buttons by id before building the binding around
 * the root LinearLayout.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    
    @NonNull
    public final Button btnLogin;
    @NonNull
    public final Button btnServer;
    
    /**
     * Only bind calls this, with both buttons already verified non-null.
     */
    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnLogin,
            @NonNull Button btnServer) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnServer = btnServer;
    }
    
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
    
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false here means the method returns the inflated root, not the parent. An attachToParent
        // of true then needs a non-null parent for addView.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    
    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // btnLogin is checked before btnServer, so if both are missing the exception names
        // btnLogin.
        int id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(view, id);
        if (btnLogin == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnServer;
        Button btnServer = ViewBindings.findChildViewById(view, id);
        if (btnServer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // A root other than LinearLayout makes this cast throw ClassCastException.
        return new ActivityMainBinding((LinearLayout) view, btnLogin, btnServer);
    }
}
