/*
 * Bridges a WebView's JavaScript to the installed-package list held by the protection feature
 * store. The constructor builds a PackageInfoProvider and, on one background thread, serialises
 * every package except this app into a JSON object keyed by package hash. getAppIcon queues icon
 * lookups on the same thread. Each result comes back through the handler, which either stores the
 * app info for getAppInfo or publishes the icon response to the LiveData.
 */
package com.telteno.ms.ui.safelogin;

import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppControlSettings;
import app.core.PackageInfoWrapper;
import app.core.ProtectionManager;

class RACJavaScriptInterface implements Handler.Callback {

    ExecutorService executor;
    MutableLiveData<AppIconResponseData> callback;
    private Handler handler;
    private PackageInfoProvider packageInfoProvider;
    private String appInfo;

    RACJavaScriptInterface(MutableLiveData<AppIconResponseData> callback){
        this.handler = new Handler(this);
        this.callback=callback;
        AppControlSettings appControlSettings= ProtectionManager.getInstance().getFeatureStore();
        this.packageInfoProvider= new PackageInfoProvider(appControlSettings.getInstalledPackages());
        // A single worker runs tasks in submission order, so the app-info task always finishes
        // before any icon lookup starts.
        this.executor=Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String appContextPackageName=MobileSecurityApplication.getAppContext().getPackageName();
                JsonObject jsonObject=new JsonObject();
                for(Map.Entry<String, PackageInfoWrapper> item:packageInfoProvider.packageInfoMap.entrySet()){
                    // The app's own package is left out of the JSON.
                    if(!item.getKey().equals(appContextPackageName)) {
                        String key=item.getValue().packageHash;
                        JsonObject itemAsJsonObject=item.getValue().toJson();
                        jsonObject.add(key,itemAsJsonObject);
                    }
                }
                String strAppInfo=jsonObject.toString();
                // app info ready
                handler.sendMessage(Message.obtain(handler,667,strAppInfo));
            }
        });
    }

    /**
     * Called from JavaScript. The result arrives later through the LiveData, tagged with
     * requestTag, rather than as a return value; an unknown package yields a null icon.
     */
    @JavascriptInterface
    public void getAppIcon(final String packageName, final String requestTag) {
        if (executor != null) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    PackageInfoWrapper info = packageInfoProvider.packageInfoMap.get(packageName);
                    String iconDataUri = info != null?info.getIconDataUri():null;
                    AppIconResponseData responseData = new AppIconResponseData(packageName,requestTag,iconDataUri);
                    // icon response ready
                    handler.sendMessage(Message.obtain(handler, 666,responseData));
                }
            });
        }
    }
    @JavascriptInterface
    public String getAppInfo(){
        // Returns null until the handler has processed the app-info message from the constructor's
        // task.
        return appInfo;
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Message 666 carries an icon response and 667 carries the app-info JSON string.
        if (msg.what==666)
        {
            // LiveData's setValue must run on the main thread, so worker results are routed
            // through the handler instead of being set directly.
            if (callback!=null)
                callback.setValue((AppIconResponseData) msg.obj);
            return true;
        }
        else if(msg.what==667){
            this.appInfo=(String)msg.obj;
            return true;
        }
        return false;
    }

}
