/*
 * Holds one navigation drawer entry: a label and a drawable resource id. The drawer's adapter
 * shows it, and the click handler matches the entry by its label.
 */
package com.elsario.pireasp1.drawer;

public class DrawerItem {

    String ItemName;
    int imgResID;
    int checkResId;

    public DrawerItem(String itemName, int imgResID) {
        super();
        ItemName = itemName;
        this.imgResID = imgResID;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }

}
