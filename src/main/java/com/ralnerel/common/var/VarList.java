/*
 * Keeps an ordered list of named Vars groups, each holding VarItem pairs, addressed by keys that
 * ignore case. Lookups uppercase the requested key and return the first match, and adding never
 * checks for duplicates. replace updates an existing group or item and falls back to add when it
 * is absent.
 */
package com.ralnerel.common.var;

import java.util.ArrayList;

public class VarList {
    private ArrayList var;
    private String key;

    public VarList() {
        var = new ArrayList();
        key = "";
    }

    public int length() {
        return var.size();
    }

    public int indexof(String key) {
        // add(String, VarItem) uppercases group keys, so the uppercased query matches them. Groups
        // added through add(Vars) are compared using the key they already carry.
        String tmp = key.toUpperCase();
        for (int i = 0; i < var.size(); i++) {
            Vars item = (Vars)var.get(i);
            if (tmp.equals(item.getKey())) {
                return i;
            }
        }
        return -1;
    }

    public void replace(String varkey, String itemkey, String value) {
        Vars vars = Item(varkey);
        if (vars != null) {
            replace(vars, itemkey, value);
        } else {
            // When the group is missing, the group and its item are created in one step.
            add(varkey, itemkey, value);
        }
    }

    public void replace(Vars vars, String itemkey, String value) {
        VarItem item;
        if (vars != null) {
            item = vars.Item(itemkey);
            if (item != null) {
                replace(item, value);
            } else {
                vars.add(itemkey, value);
            }
        }
    }

    public void replace(VarItem item, String value) {
        if (item != null) {
            item.value = value;
        }
    }

    public void add(String varkey, String itemkey, String value) {
        VarItem item;
        item = new VarItem();
        item.key = itemkey.toUpperCase();
        item.value = value;
        add(varkey, item);
    }

    public void add(String key, VarItem value) {
        // An existing group with the same key is reused, so items for one key gather in one Vars.
        Vars item = Item(key);
        if (item == null) {
            item = new Vars();
            add(item);
        }
        item.setKey(key.toUpperCase());
        // The VarItem passed in is stored with its key unchanged.
        item.add(value);
    }

    public void add(Vars value) {
        var.add(value);
    }

    public Vars Item(int index) {
        // An out-of-range index, including -1 from a failed lookup, gives null instead of an
        // exception.
        if (index >= 0 && index < var.size()) {
            return (Vars) var.get(index);
        } else {
            return null;
        }
    }

    public Vars Item(String key) {
        int index = indexof(key);
        return Item(index);
    }

    public void dispose() {
      for (int i=0; i< var.size() ; i++) {
         Vars item = (Vars)var.get(i);
         item.dispose();
      }
      var.clear();
      // After dispose the list is null, so the instance must not be used again.
      var = null;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
