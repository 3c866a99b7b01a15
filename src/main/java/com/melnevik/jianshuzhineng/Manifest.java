/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.melnevik.jianshuzhineng;

public final class Manifest {

    public static final class permission {
        public static final String jianshuzhineng = "getui.permission.GetuiService.com.tsv.jianshuzhineng";
    }
}
