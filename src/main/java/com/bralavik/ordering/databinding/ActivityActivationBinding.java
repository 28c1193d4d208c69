/*
 * Connects the activation screen layout to typed fields. inflate builds the view tree from
 * R.layout.activity_activation and attaches it to a parent only when asked. It then passes the
 * tree to bind, which looks up nine child views by id and throws on the first one that is absent.
 * Only when every lookup succeeds does bind call the private constructor, so a finished binding
 * holds the root FrameLayout and nine widget references, none of them null.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityActivationBinding implements ViewBinding {
    /**
     * Kept private; getRoot is the only way to reach the inflated root.
     */
    @NonNull
    private final FrameLayout rootView;
    
    @NonNull
    public final Button btnActivate;
    @NonNull
    public final ImageButton btnLangEs;
    @NonNull
    public final ImageButton btnLangZh;
    @NonNull
    public final TextView tvDesc;
    @NonNull
    public final TextView tvDeviceIdLabel;
    @NonNull
    public final TextView tvDeviceIdValue;
    @NonNull
    public final TextView tvHint;
    @NonNull
    public final TextView tvStatus;
    @NonNull
    public final TextView tvTitle;
    
    /**
     * Private so that instances come only from bind, which has already checked every argument for
     * null.
     */
    private ActivityActivationBinding(
            @NonNull FrameLayout rootView,
            @NonNull Button btnActivate,
            @NonNull ImageButton btnLangEs,
            @NonNull ImageButton btnLangZh,
            @NonNull TextView tvDesc,
            @NonNull TextView tvDeviceIdLabel,
            @NonNull TextView tvDeviceIdValue,
            @NonNull TextView tvHint,
            @NonNull TextView tvStatus,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnActivate = btnActivate;
        this.btnLangEs = btnLangEs;
        this.btnLangZh = btnLangZh;
        this.tvDesc = tvDesc;
        this.tvDeviceIdLabel = tvDeviceIdLabel;
        this.tvDeviceIdValue = tvDeviceIdValue;
        this.tvHint = tvHint;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
    }
    
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }
    
    /**
     * Standalone form: it passes a null parent and false, so the view is inflated without a
     * container and never attached.
     */
    @NonNull
    public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityActivationBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when a parent is given, so the parent only supplies layout
        // parameters. The inflater then returns the layout root itself rather than the parent,
        // which is what bind must search.
        View view = inflater.inflate(R.layout.activity_activation, parent, false);
        // With attachToParent true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    
    /**
     * Looks up each id in a fixed order and stops at the first one missing, so a layout lacking
     * both btnLangEs and tvHint reports btnLangEs.
     */
    @NonNull
    public static ActivityActivationBinding bind(@NonNull View view) {
        // The one id variable is reassigned before each lookup, so the message always names the id
        // just searched, in the resource-name form package:id/entry.
        int id = R.id.btnActivate;
        Button btnActivate = ViewBindings.findChildViewById(view, id);
        if (btnActivate == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnLangEs;
        ImageButton btnLangEs = ViewBindings.findChildViewById(view, id);
        if (btnLangEs == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnLangZh;
        ImageButton btnLangZh = ViewBindings.findChildViewById(view, id);
        if (btnLangZh == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvDesc;
        TextView tvDesc = ViewBindings.findChildViewById(view, id);
        if (tvDesc == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvDeviceIdLabel;
        TextView tvDeviceIdLabel = ViewBindings.findChildViewById(view, id);
        if (tvDeviceIdLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvDeviceIdValue;
        TextView tvDeviceIdValue = ViewBindings.findChildViewById(view, id);
        if (tvDeviceIdValue == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvHint;
        TextView tvHint = ViewBindings.findChildViewById(view, id);
        if (tvHint == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvStatus;
        TextView tvStatus = ViewBindings.findChildViewById(view, id);
        if (tvStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(view, id);
        if (tvTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // This cast requires the layout's root element to be a FrameLayout; any other root type
        // raises ClassCastException, but only after all nine lookups have passed.
        return new ActivityActivationBinding((FrameLayout) view, btnActivate, btnLangEs, btnLangZh,
                tvDesc, tvDeviceIdLabel, tvDeviceIdValue, tvHint, tvStatus, tvTitle);
    }
}
