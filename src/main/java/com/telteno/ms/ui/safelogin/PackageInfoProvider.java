/*
 * Indexes the given packages by package name, each wrapped in a PackageInfoWrapper.
 */
package com.telteno.ms.ui.safelogin;

import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.PackageInfoWrapper;

class PackageInfoProvider {

    final Map<String, PackageInfoWrapper> packageInfoMap;

    PackageInfoProvider(List<PackageInfo> packageInfos) {
        packageInfoMap = new HashMap<>();

        for (PackageInfo packageInfo : packageInfos) {
            // A repeated package name keeps only its last wrapper.
            packageInfoMap.put(packageInfo.packageName, new PackageInfoWrapper(packageInfo));
        }
    }

}
