/*
 * An immutable-by-convention holder pairing a package name and request tag with its icon data.
 */
package com.telteno.ms.ui.safelogin;

class AppIconResponseData {
    String packageName;
    String requestTag;
    String iconData;
    AppIconResponseData(String packageName, String requestTag, String iconData) {
        this.packageName=packageName;
        this.requestTag=requestTag;
        this.iconData=iconData;
    }
}
