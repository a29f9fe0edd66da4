/*
 * Stores and reads string values by key in the private shared preferences file LoginData; getData
 * returns the text "empty" for a missing key, which callers use as the no-value marker.
 */
package com.elsario.pireasp1;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStorage {

    Context localContext;

    public DataStorage(Context localContext){

        this.localContext = localContext;

    }


    public void saveData(String dataType,String data){

        SharedPreferences sharedPref = localContext.getSharedPreferences(
                "LoginData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(dataType,data);
        // apply updates memory at once and writes to disk in the background, so a following
        // getData already sees the value.
        editor.apply();
    }

    public String getData(String dataType){

        SharedPreferences sharedPref = localContext.getSharedPreferences(
                "LoginData", Context.MODE_PRIVATE);

        return sharedPref.getString(dataType, "empty");
    }

}
