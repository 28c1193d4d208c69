/*
 * Binds the cart layout. inflate builds the view tree from R.layout.activity_cart, optionally
 * attaches it, and passes it to bind. bind resolves five children by id and constructs the binding
 * only when all of them exist. The binding then holds the root LinearLayout plus two buttons, a
 * list and two text views as final fields.
 */
package com.bralavik.ordering.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralavik.ordering.R;

public final class ActivityCartBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    
    @NonNull
    public final Button btnBack;
    @NonNull
    public final Button btnSend;
    @NonNull
    public final ListView lvCart;
    @NonNull
    public final TextView tvCartTitle;
    @NonNull
    public final TextView tvTotal;
    
    /**
     * Reached only from bind, after each argument has been checked for null.
     */
    private ActivityCartBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button btnBack,
            @NonNull Button btnSend,
            @NonNull ListView lvCart,
            @NonNull TextView tvCartTitle,
            @NonNull TextView tvTotal) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnSend = btnSend;
        this.lvCart = lvCart;
        this.tvCartTitle = tvCartTitle;
        this.tvTotal = tvTotal;
    }
    
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
    
    @NonNull
    public static ActivityCartBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attachment; with a null parent, the layout_ attributes of the XML root
        // are not applied.
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityCartBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false makes inflate return the layout root itself. Attaching, when asked, is done by
        // addView below, which needs a non-null parent.
        View view = inflater.inflate(R.layout.activity_cart, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
    
    /**
     * Five lookups, each aborting with a NullPointerException that names the missing id. For
     * example, a layout without lvCart fails on that id after btnBack and btnSend have already
     * been found.
     */
    @NonNull
    public static ActivityCartBinding bind(@NonNull View view) {
        int id = R.id.btnBack;
        Button btnBack = ViewBindings.findChildViewById(view, id);
        if (btnBack == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.btnSend;
        Button btnSend = ViewBindings.findChildViewById(view, id);
        if (btnSend == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.lvCart;
        ListView lvCart = ViewBindings.findChildViewById(view, id);
        if (lvCart == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvCartTitle;
        TextView tvCartTitle = ViewBindings.findChildViewById(view, id);
        if (tvCartTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        id = R.id.tvTotal;
        TextView tvTotal = ViewBindings.findChildViewById(view, id);
        if (tvTotal == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
        }
        
        // The root must be a LinearLayout, or this cast throws ClassCastException.
        return new ActivityCartBinding((LinearLayout) view, btnBack, btnSend, lvCart, tvCartTitle, tvTotal);
    }
}
