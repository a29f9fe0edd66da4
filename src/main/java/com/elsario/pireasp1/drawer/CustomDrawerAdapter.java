package com.elsario.pireasp1.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsario.pireasp1.R;

import java.util.List;

/**
 * Draws each sidebar entry, its icon beside its name, from the given row layout. The parent may
 * be null, as when the web page picks an entry through MapFragment's JavaScript interface.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        ((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(item.getImgResID());
        return view;
    }
}
