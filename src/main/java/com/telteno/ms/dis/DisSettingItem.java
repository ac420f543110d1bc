/*
 * Holds three lists, installed package wrappers, uninstalled package hashes and auto-blocked
 * package hashes, and turns them into the upload JSON. Every constructor goes through init, which
 * copies an older item's lists first and then appends the given ones. Merges therefore keep older
 * entries ahead of newer ones and never share list instances with the older item. After init none
 * of the three lists is null.
 */
package com.telteno.ms.dis;

import android.content.Context;

import java.util.ArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import app.core.PackageInfoWrapper;

class DisSettingItem {

    private ArrayList<PackageInfoWrapper> mInstalledApps;
    private ArrayList<String> mUninstalledApps;
    private ArrayList<String> mAutoBlockedApps;

    DisSettingItem() {
        this.init(null, null, null, null);
    }

    DisSettingItem(ArrayList<PackageInfoWrapper> installedApps,
                   ArrayList<String> uninstalledApps,
                   ArrayList<String> autoBlockedApps) {
        this.init(installedApps, uninstalledApps, autoBlockedApps, null);
    }

    DisSettingItem(ArrayList<PackageInfoWrapper> installedApps,
                   ArrayList<String> uninstalledApps,
                   ArrayList<String> autoBlockedApps,
                   DisSettingItem oldPendingData) {
        this.init(installedApps, uninstalledApps, autoBlockedApps, oldPendingData);
    }

    /**
     * With no pending item the result is a copy of the sending item, or empty if both are null.
     */
    DisSettingItem(DisSettingItem oldPendingData, DisSettingItem oldSendingData) {
        if (oldPendingData == null) {
            this.init(null, null, null, oldSendingData);
        } else {
            this.init(oldPendingData.getInstalledApps(),
                    oldPendingData.getUninstalledApps(),
                    oldPendingData.getAutoBlockedApps(), oldSendingData);
        }
    }

    private ArrayList<PackageInfoWrapper> getInstalledApps() {
        return this.mInstalledApps;
    }

    private ArrayList<String> getUninstalledApps() {
        return this.mUninstalledApps;
    }

    private ArrayList<String> getAutoBlockedApps() {
        return this.mAutoBlockedApps;
    }

    boolean isAnyItemsToSend() {
        return mInstalledApps.size()>0 || mUninstalledApps.size()>0 || mAutoBlockedApps.size()>0;
    }

    /**
     * Example: one installed app with hash h1, uninstalled [h2], none blocked gives
     * {"installed_apps":{"h1":{...}},"uninstalled_apps":["h2"],"auto_blocked_apps":[],"tenant_name":"exampletenant"}.
     * Installed apps are keyed by packageHash, so a later entry with the same hash replaces the
     * earlier one.
     */
    public String getDisJson(Context context) {
        JsonObject jInstalledApps= new JsonObject();
        for(PackageInfoWrapper installedApp : this.mInstalledApps){
            jInstalledApps.add(installedApp.packageHash, installedApp.toJson());
        }

        JsonArray jUninstalledApps = new JsonArray();
        for (String packageHash : this.mUninstalledApps) {
            // Null hashes become JSON null, so the array length matches the list.
            jUninstalledApps.add(packageHash == null ? JsonNull.INSTANCE : new JsonPrimitive(packageHash));
        }

        JsonArray jAutoBlockedApps = new JsonArray();
        for (String packageHash : this.mAutoBlockedApps) {
            jAutoBlockedApps.add(packageHash == null ? JsonNull.INSTANCE : new JsonPrimitive(packageHash));
        }

        JsonObject obusPayload = new JsonObject();
        obusPayload.add("installed_apps", jInstalledApps);
        obusPayload.add("uninstalled_apps", jUninstalledApps);
        obusPayload.add("auto_blocked_apps", jAutoBlockedApps);
        JsonElement tenantName = new JsonPrimitive("exampletenant");
        if(tenantName == null){
            tenantName = JsonNull.INSTANCE;
        }
        obusPayload.add("tenant_name", tenantName);

        return obusPayload.toString();
    }

    private void init(ArrayList<PackageInfoWrapper> installedApps,
                      ArrayList<String> uninstalledApps,
                      ArrayList<String> autoBlockedApps,
                      DisSettingItem oldElement) {
        // Fresh lists are made even when copying, so changing this item never alters oldElement.
        this.mInstalledApps = oldElement != null ? new ArrayList<>(oldElement.getInstalledApps()) : new ArrayList<>();
        this.mUninstalledApps = oldElement != null ? new ArrayList<>(oldElement.getUninstalledApps()) : new ArrayList<>();
        this.mAutoBlockedApps = oldElement != null ? new ArrayList<>(oldElement.getAutoBlockedApps()) : new ArrayList<>();
        if(installedApps != null){
            this.mInstalledApps.addAll(installedApps);
        }
        if(uninstalledApps != null){
            this.mUninstalledApps.addAll(uninstalledApps);
        }
        if(autoBlockedApps != null){
            this.mAutoBlockedApps.addAll(autoBlockedApps);
        }
    }
}
