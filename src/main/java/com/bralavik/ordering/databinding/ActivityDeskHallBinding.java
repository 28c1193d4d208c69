/*
 * Connects the desk hall layout to code. inflate builds R.layout.activity_desk_hall, attaches it
 * to a parent only on request, and hands it to bind, which resolves six children by id.
 * zoneContainer is looked up like any other widget. The binding therefore ends up with two
 * LinearLayouts: the root, reached through getRoot, and zoneContainer as a public field.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityDeskHallBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    
    @NonNull
    public final Button btnLogout;
    @NonNull
    public final ImageButton btnRefresh;
    @NonNull
    public final RecyclerView rvDesks;
    @NonNull
    public final TextView tvEmpty;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final LinearLayout zoneContainer;
    
    /**
     * Private; bind is its only caller and passes arguments already checked for null.
     */
    private ActivityDeskHallBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnLogout,
            @NonNull ImageButton btnRefresh,
            @NonNull RecyclerView rvDesks,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvTitle,
            @NonNull LinearLayout zoneContainer) {
        this.rootView = rootView;
        this.btnLogout = btnLogout;
        this.btnRefresh = btnRefresh;
        this.rvDesks = rvDesks;
        this.tvEmpty = tvEmpty;
        this.tvTitle = tvTitle;
        this.zoneContainer = zoneContainer;
    }
    
    /**
     * Satisfies the ViewBinding contract with the narrower LinearLayout type.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
    
    @NonNull
    public static ActivityDeskHallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityDeskHallBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false, the inflater returns the inflated root instead of the parent.
        // bind needs that root because it searches the root's children.
        View view = inflater.inflate(R.layout.activity_desk_hall, parent, false);
        // If attachToParent is true and parent is null, this call throws a NullPointerException.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    
    /**
     * Checks run in declaration order, and the first absent id stops the method, so ids after it
     * are never looked up.
     */
    @NonNull
    public static ActivityDeskHallBinding bind(@NonNull View view) {
        int id = R.id.btnLogout;
        Button btnLogout = ViewBindings.findChildViewById(view, id);
        if (btnLogout == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnRefresh;
        ImageButton btnRefresh = ViewBindings.findChildViewById(view, id);
        if (btnRefresh == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // The generic lookup result is assigned to a RecyclerView variable. A view with this id
        // but of another class would therefore fail here with ClassCastException, before the null
        // check.
        id = R.id.rvDesks;
        RecyclerView rvDesks = ViewBindings.findChildViewById(view, id);
        if (rvDesks == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(view, id);
        if (tvEmpty == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(view, id);
        if (tvTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.zoneContainer;
        LinearLayout zoneContainer = ViewBindings.findChildViewById(view, id);
        if (zoneContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // This cast requires the layout's root element to be a LinearLayout.
        return new ActivityDeskHallBinding((LinearLayout) view, btnLogout, btnRefresh, rvDesks, tvEmpty, tvTitle, zoneContainer);
    }
}
