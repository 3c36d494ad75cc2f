/*
 * Array adapter for search items that takes the row view built by ArrayAdapter, which must be a
 * TextView given the cast, and restyles it as white 17sp text; the row text comes from
 * Item.toString.
 */
package com.renbelio.ottpro.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class ItemAdapter extends ArrayAdapter<HomeTools.Item> {
    ItemAdapter(Context context, int resource, List<HomeTools.Item> objects) {
        super(context, resource, objects);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(17f);
        return row;
    }
}
