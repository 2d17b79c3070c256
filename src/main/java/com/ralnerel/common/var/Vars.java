/*
 * Holds one named group of VarItem pairs in insertion order. Items are looked up by uppercased
 * key, and the first match wins.
 */
package com.ralnerel.common.var;

import java.util.ArrayList;

public class Vars {
    private ArrayList var;
    private String key;

    public Vars() {
        var = new ArrayList();
        key = "";
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void add(String key, String value) {
        VarItem item = new VarItem();
        item.value = value;
        // The key is uppercased here so indexof, which uppercases its argument, finds it whatever
        // case the caller uses.
        item.key = key.toUpperCase();
        var.add(item);
    }

    public void add(VarItem value) {
        // The item is stored as given, so indexof finds it only if its key is already uppercase.
        var.add(value);
    }

    public int indexof(String key) {
        String tmp = key.toUpperCase();
        for (int i = 0; i < var.size(); i++) {
            VarItem item = (VarItem)var.get(i);
            if (tmp.equals(item.key)) {
                return i;
            }
        }
        return -1;
    }

    public VarItem Item(int index) {
        if (index >= 0 && index < var.size()) {
            return (VarItem) var.get(index);
        } else {
            return null;
        }
    }

    public VarItem Item(String key) {
        int index = indexof(key);
        return Item(index);
    }

    public int length() {
        return var.size();
    }

    public void dispose() {
      var.clear();
      // Clears and drops the list, so the group must not be used afterwards.
      var = null;
    }
}
