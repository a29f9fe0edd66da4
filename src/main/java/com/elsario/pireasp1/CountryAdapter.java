/*
 * Shows a dialog listing countries with a flag beside each name; picking one sets that flag on the
 * given ImageButton and passes the matching dialling prefix to the MainActivity's login fragment.
 * The arrays countries, imageId and prefix are parallel, and the clicked row index selects the
 * same position in all three. ArrayAdapterWithIcon draws each row as the platform dialog item with
 * the flag placed left of its text.
 */
package com.elsario.pireasp1;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class CountryAdapter {

    ImageButton imgButton;
    MainActivity mainActivity;
    private static final String TAG = "com.autotaxi";

    public CountryAdapter(Context context,ImageButton imgButton) {
        // The context must be a MainActivity, since its loginFragment receives the chosen prefix.
        mainActivity = (MainActivity)context;
        this.imgButton = imgButton;
    }

    public void displayListAlert(){

        // countries, flags and phone prefixes share the same index
        String[] countries = {
                "\u0395\u03bb\u03bb\u03ac\u03b4\u03b1",
                "\u039a\u03cd\u03c0\u03c1\u03bf\u03c2",
                "Australia", "Brasil", "Srbija",
                "\u0411\u044a\u043b\u0433\u0430\u0440\u0438\u044f",
                "\u0420\u043e\u0441\u0441\u0438\u0301\u044f",
                "España",
                "Türkiye",
                "United Kingdom",
                "Deutschland",
                "Other",
        };
        Integer[] imageId = {
                R.drawable.greece,
                R.drawable.cyprus,
                R.drawable.australia,
                R.drawable.brazil,
                R.drawable.serbia,
                R.drawable.bulgaria,
                R.drawable.russia,
                R.drawable.spain,
                R.drawable.turkey,
                R.drawable.uk,
                R.drawable.germany,
                R.drawable.other,
        };
        // Declared final so the anonymous click listener can capture it; the last entry is empty,
        // so choosing the last row passes an empty prefix.
        final String[] prefix = {
                "30",
                "357",
                "61",
                "55",
                "381",
                "359",
                "7",
                "34",
                "90",
                "44",
                "49",
                "",
        };
        // Adding a country means adding one entry at the same position in all three arrays; arrays
        // of different lengths make drawing or clicking the extra row throw an index exception.
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(mainActivity, countries, imageId);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Επιλέξτε χώρα: ")
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    // Cancel button closes the list
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                // Click on item from the list
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index; for example 2 gives prefix "61" and
                        // R.drawable.australia.
                        Log.d(TAG,"Selected prefix:" + prefix[which]);

                        imgButton.setBackgroundResource(imageId[which]);//change image of button on flag
                        // Needs mainActivity.loginFragment to be set, which happens when
                        // MainActivity shows the LOGIN fragment.
                        mainActivity.loginFragment.setPrefix(prefix[which]);//add country prefix to ET
                    }
                })
                .show();
    }

    /**
     * Row adapter that keeps an icon list beside the string items handled by ArrayAdapter; images
     * must hold at least as many entries as there are items.
     */
    public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

        private List<Integer> images;

        public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
            super(context, android.R.layout.select_dialog_item, items);
            this.images = images;
        }

        public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
            super(context, android.R.layout.select_dialog_item, items);
            // Arrays.asList wraps the array as a list view without copying it.
            this.images = Arrays.asList(images);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            // Puts the flag at the left of the text and clears the other sides; rows are recycled,
            // so the icon is set again for every position.
            textView.setCompoundDrawablesWithIntrinsicBounds(images.get(position), 0, 0, 0);
            // Converts 12 dp to pixels for the current screen, e.g. 24 px at density 2.0.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return view;
        }
    }

}
