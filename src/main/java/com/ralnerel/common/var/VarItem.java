/*
 * A plain key/value pair whose fields start as empty strings.
 */
package com.ralnerel.common.var;

public class VarItem {
    public String key;
    public String value;

    public VarItem() {
        key = "";
        value = "";
    }
}
