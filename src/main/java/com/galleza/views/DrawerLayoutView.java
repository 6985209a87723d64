package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.ui.adapters.DrawerMenuAdapter;

/**
 * The side menu: lists DrawerItem.getItems() and opens the picked screen. It must be a drawer
 * child (layout_gravity start) of a DrawerLayout, which open, close and lock act on.
 */
public class DrawerLayoutView extends ListView {

    private AppCompatActivity activity;
    private DrawerMenuAdapter adapter;
    private int currentScreen = DrawerItem.DRAWER_ITEM_NONE;
    private boolean finishOnStart;

    public DrawerLayoutView(Context context) {
        super(context);
    }

    public DrawerLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For a screen that is not one of the menu's entries.
     */
    public void init(AppCompatActivity activity) {
        init(activity, DrawerItem.DRAWER_ITEM_NONE, false);
    }

    /**
     * currentScreen is the DrawerItem id of the hosting screen: picking it only closes the menu.
     * With finishOnStart the hosting screen closes once another screen has been started.
     */
    public void init(AppCompatActivity activity, int currentScreen, boolean finishOnStart) {
        this.activity = activity;
        this.currentScreen = currentScreen;
        this.finishOnStart = finishOnStart;
        adapter = new DrawerMenuAdapter(activity, currentScreen);
        adapter.setItems(DrawerItem.getItems());
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            DrawerItem item = (DrawerItem) adapter.getItem(position);
            close();
            if (item.id != this.currentScreen && item.start(this.activity) && this.finishOnStart) {
                this.activity.finish();
            }
        });
    }

    /**
     * Rereads the entries, so badge changes show.
     */
    public void refresh() {
        adapter.setItems(DrawerItem.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * The user can no longer swipe the menu open; open() still opens it.
     */
    public void lock() {
        drawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this);
    }

    public void open() {
        drawerLayout().openDrawer(this);
    }

    /**
     * Returns true when the menu was open.
     */
    public boolean close() {
        DrawerLayout drawerLayout = drawerLayout();
        if (drawerLayout.isDrawerOpen(this)) {
            drawerLayout.closeDrawer(this);
            return true;
        }
        return false;
    }

    private DrawerLayout drawerLayout() {
        return (DrawerLayout) getParent();
    }
}
