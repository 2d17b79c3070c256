/*
 * Deletes one file or empty directory by path, returning File.delete's result. A missing path, a
 * path that cannot be written, or a directory with entries makes fail throw
 * IllegalArgumentException, so the checks stop at the first failure.
 */
package com.ralnerel.common.utilities;

import java.io.File;

public class FileDelete {
    public static boolean delete(String fileName) {
        File f = new File(fileName);
        if ( ! f.exists()) {
            fail(" FileDelete : no such file or directory:" + fileName);
        }
        if ( ! f.canWrite()) {
            fail(" FileDelete : write protected! " + fileName);
        }
        if (f.isDirectory()) {
            String[] files = f.list();
            if (files.length > 0)
                fail(" FileDelete : write Protected! " + fileName);
        }
        return f.delete();
        
    }
    /**
     * fail always throws, so the caller never gets to the lines after it.
     */
    protected static void fail(String msg) throws IllegalArgumentException {
        throw new IllegalArgumentException(msg);
    }

    public static void main(String[] args) {
        System.out.print(delete("C:\\Project\\EAI\\BUSService\\WebContent\\upload\\0001021MTVERTR.txt"));
    }
}
