/*
 * Shows a drop-down popup menu with setting, share and event entries inflated from a layout. Each
 * tap is forwarded to the onMeumItemClickListener and then dismisses the popup. Every dismissal,
 * by item or otherwise, reports onDissmis when a listener is set. show toggles the popup: it opens
 * below the anchor view when hidden and closes it when showing. A listener must be set before any
 * item is tapped, because onClick calls it without a null check.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melsatra.archos.R;

public class SelectPopupMeum implements View.OnClickListener{
    PopupWindow popupWindow;
    LayoutInflater inflate;
    Activity context;
    
    View view;
    onMeumItemClickListener listener;
    public SelectPopupMeum(Activity activity) {
        setContentView(activity);
    }
    private void setContentView(Activity activity) {
        context = activity;
        inflate = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent; the same view backs the popup for its lifetime.
        view = inflate.inflate(R.layout.select_popu_meum, null);
       
    setConfig();
    view.findViewById(R.id.setting_tv).setOnClickListener(this);
    view.findViewById(R.id.share_tv).setOnClickListener(this);
    view.findViewById(R.id.event_tv).setOnClickListener(this);
    
    }
    private void setConfig() {
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // The window is created only once; later calls reuse it and only reapply focus and
        // background.
        if(popupWindow == null) {
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The dismiss callback is optional, so it is null-checked here.
                    if(listener != null) {
                        listener.onDissmis();
                    }
                }
            });
        }
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(dw);
    }
    public void setItemClickListener(onMeumItemClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Calling show on a showing popup closes it, so one anchor tap both opens and closes the menu.
     */
    public void show(View v) {
        setConfig();
        if(!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(v);
        }else {
            popupWindow.dismiss();
        }
    }
    public void close() {
        if(popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
    private void changeColor(View view) {
        
    }
    @Override
    public void onClick(View v) {
        // Each dismiss here also fires the dismiss listener, so onDissmis follows each item
        // callback.
        switch (v.getId()) {
            case R.id.setting_tv:
                listener.onSettingClick();
                popupWindow.dismiss();
                break;
            case R.id.share_tv:
                listener.onShareClick();
                popupWindow.dismiss();
                break;
            case R.id.event_tv:
                listener.onEventClick();
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }
    /**
     * Callbacks for the three menu entries and for any dismissal.
     */
    public interface onMeumItemClickListener {
        void onSettingClick();
        void onShareClick();
        void onEventClick();
        void onDissmis();
    }
}
