/*
 * Tracks which page of the main screen is shown, and swaps page fragments into R.id.page_container
 * through the activity's support FragmentManager. The constructor registers a PageItem for each
 * page type and then shows HOME. navigateTo first runs the static isPageAvailable check, which
 * combines a cached child-profile flag with feature, subscription and licence queries. It then
 * looks up the page's fragment class and replaces the fragment only when something has changed.
 * Page changes and warning-level changes are posted as Handler messages, and handleMessage passes
 * them on to every registered OnPageChangedListener on the handler's thread.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiVirusFragmentIdle;
import com.telteno.ms.ui.AppPrivacyFragment;
import com.telteno.ms.ui.CrossPromoFragment;
import com.telteno.ms.ui.FinderFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.ParentalControlFragment;
import com.telteno.ms.ui.SafeBrowserFragment;
import com.telteno.ms.ui.StatisticsFragment;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.UpgradeFragment;
import com.telteno.ms.ui.YounitedFragment;
import com.telteno.ms.ui.familyrules.FamilyRulesFragment;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.core.AppEnvironment;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SecureStore;

public class PageNavigator implements IPageNavigator, Handler.Callback {
    /**
     * Maps each registered page type to its item. Types with no entry, such as SAFE_HOME, SETTINGS
     * or UNINSTALL, can pass isPageAvailable but navigateTo cannot show them.
     */
    public final Hashtable<IPageNavigator.PageType,PageItem> pageItems;
    /**
     * Listeners are keyed by a string, so a second listener put under an existing key replaces the
     * first.
     */
    final ConcurrentHashMap<String, OnPageChangedListener> listeners;
    /**
     * Holds the page last chosen by navigateTo. handleMessage reads it when the message is
     * delivered, not when it was sent, so two quick navigations both report the later page.
     */
    public IPageNavigator.PageType currentPage;
    private final Handler handler;
    public Fragment currentFragment;
    private final FragmentManager fragmentManagerProvider;
    public PageNavigator(FragmentActivity activity) {
        fragmentManagerProvider = activity.getSupportFragmentManager();
        pageItems = new Hashtable<IPageNavigator.PageType, PageItem>();
        listeners = new ConcurrentHashMap<String, OnPageChangedListener>(3);
        // The handler binds to the Looper of the thread that builds the navigator, so listener
        // callbacks run there, after the call that triggered them has returned.
        handler = new Handler(this);
        PageItem pageItem;
        pageItem = new PageItem(IPageNavigator.PageType.HOME, HomeFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.ANTI_VIRUS, AntiVirusFragmentIdle.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.FINDER, FinderFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.APPLICATION_PRIVACY, AppPrivacyFragment.class);
        pageItems.put(pageItem.pageType,pageItem);


        AppEnvironment.getInstance();

        // PARENTAL_CONTROL is registered with exactly one of two fragment classes, chosen by this
        // literal check.
        if (!"https://%1$s.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            pageItem = new PageItem(IPageNavigator.PageType.PARENTAL_CONTROL, FamilyRulesFragment.class);
            pageItems.put(pageItem.pageType, pageItem);
        }
        else {
            pageItem = new PageItem(IPageNavigator.PageType.PARENTAL_CONTROL, ParentalControlFragment.class);
            pageItems.put(pageItem.pageType,pageItem);
        }
        pageItem = new PageItem(IPageNavigator.PageType.SAFE_BROWSER, SafeBrowserFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.SUBSCRIBE, UpgradeFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.STATISTICS, StatisticsFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.CROSS_PROMO, CrossPromoFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        pageItem = new PageItem(IPageNavigator.PageType.YOUNITED, YounitedFragment.class);
        pageItems.put(pageItem.pageType,pageItem);
        // Starting at HOME while currentFragment is still null makes navigateTo show HomeFragment
        // at once. HOME always passes isPageAvailable, and the null fragment forces the replace.
        currentPage = IPageNavigator.PageType.HOME;
        navigateTo(currentPage);
    }
    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    final static List<IPageNavigator.PageType> defaultPageTypes = Arrays.asList( new IPageNavigator.PageType[] {
            IPageNavigator.PageType.SAFE_HOME,
            IPageNavigator.PageType.STATISTICS,
            IPageNavigator.PageType.UNINSTALL,IPageNavigator.PageType.YOUNITED,
            IPageNavigator.PageType.BANKING_PROTECTION
    });
    /**
     * Decides whether a page may be shown for the current installation. Types without a case, such
     * as CROSS_PROMO, end with false. When checkSubscription is true, the feature's
     * isResourceEnabled is asked; otherwise the current SubscriptionLevel's isEnabledFor is asked.
     * YOUNITED always uses the latter.
     */
    public static boolean isPageAvailable(Context context, IPageNavigator.PageType page, boolean checkSubscription){
        SecureStore sstor;
        sstor = ApplicationSettings.loadCache();
        boolean result=false;

        // This is false only when both cached flags are true. For example, signed in but not a
        // child profile gives true, and neither flag set also gives true. A child profile loses
        // SAFE_HOME, BANKING_PROTECTION, YOUNITED, SUBSCRIBE, STATISTICS and UNINSTALL.
        boolean installationIsNotChildProfile = !(
                ( sstor.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                    && sstor.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) ) );

        switch (page){
            case HOME:
                result=true;
                break;
            case SAFE_HOME: {
                AppEnvironment appEnvironment = AppEnvironment.getInstance();
                // SAFE_HOME also requires that the environment reports no custom endpoint.
                if( installationIsNotChildProfile
                    &&  ! ( "https://dss.portal.example/".isEmpty() || appEnvironment.hasCustomEndpoint() ) )
                    result=true;
                break;
            }
            case FINDER:
                if(checkSubscription) {
                    ProtectionFeature feature = ProtectionFeature.FINDER;
                    result = feature.isResourceEnabled(context);
                }
                else {
                    ProtectionFeature feature = ProtectionFeature.FINDER;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }
                break;
            case APPLICATION_PRIVACY:
                if(checkSubscription) {
                    ProtectionFeature feature = ProtectionFeature.APPLICATION_PRIVACY;
                    result = feature.isResourceEnabled(context);
                }
                else {
                    ProtectionFeature feature = ProtectionFeature.APPLICATION_PRIVACY;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }

                break;
            case ANTI_VIRUS:
                if(checkSubscription) {
                    ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
                    result = feature.isResourceEnabled(context);
                }
                else {
                    ProtectionFeature feature = ProtectionFeature.ANTI_VIRUS;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }

                break;
            case PARENTAL_CONTROL:
                if(checkSubscription) {
                    ProtectionFeature feature = ProtectionFeature.PARENTAL_CONTROL;
                    result = feature.isResourceEnabled(context);
                }
                else {
                    ProtectionFeature feature = ProtectionFeature.PARENTAL_CONTROL;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }

                break;
            case SAFE_BROWSER:
                if(checkSubscription) {
                    ProtectionFeature feature = ProtectionFeature.BROWSING_PROTECTION;
                    result = feature.isResourceEnabled(context);
                }
                else {
                    ProtectionFeature feature = ProtectionFeature.BROWSING_PROTECTION;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }

                break;
            case BANKING_PROTECTION:
                if(checkSubscription) {
                    if (installationIsNotChildProfile) {
                        ProtectionFeature feature = ProtectionFeature.BANKING_PROTECTION;
                        result = feature.isResourceEnabled(context);
                    }
                }
                else {
                    if (installationIsNotChildProfile) {
                        ProtectionFeature feature = ProtectionFeature.BANKING_PROTECTION;
                        result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                    }
                }
                break;
            case YOUNITED:
                if (installationIsNotChildProfile) {
                    ProtectionFeature feature = ProtectionFeature.YOUNITED;
                    result = ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, feature);
                }
                break;
            case SUBSCRIBE:
                if (installationIsNotChildProfile) {
                    // SUBSCRIBE depends on the built licence status and the effective service
                    // state, judged together by isLicenceUsable.
                    LicenceInfo licence = LicenseManager.getInstance().buildStatusInfo();
                    ServiceState serviceState=LicenseManager.getInstance().getEffectiveState();
                    AppEnvironment appEnvironment = AppEnvironment.getInstance();
                    result=appEnvironment.isLicenceUsable(licence,serviceState);
                }
                break;
            case STATISTICS:
                if (installationIsNotChildProfile) {
                    result=true;
                }
                break;
            case UNINSTALL:
                if (installationIsNotChildProfile) {
                    // Uninstall is offered only once the licence status reports Expired.
                    if(UiHelper.getLicenseStatus()== LicenceInfo.State.Expired) {
                        result = true;
                    }
                }
                break;
            case SETTINGS:
                result=true;
                break;
            case ABOUT:
                result=true;
                break;
        }
        return result;
    }
    public final void navigateTo(IPageNavigator.PageType pageType){
        // An unavailable page returns here with nothing reported, so the current page and fragment
        // stay as they are.
        if (!isPageAvailable(MobileSecurityApplication.getAppContext(),pageType,true)) {

            Object[] parameters =new Object[]{pageType};

            return;
        }

        // An available page with no entry in pageItems, such as SAFE_HOME, leaves the current
        // page as it is.
        PageItem pageItem = pageItems.get(pageType);
        if (pageItem == null) {
            return;
        }
        Object[] parameters = new Object[]{ currentPage, pageType };

        // Only ANTI_VIRUS can change its fragment class, so every other page counts as the same
        // fragment.
        boolean sameFragment = true;
        if (pageType == IPageNavigator.PageType.ANTI_VIRUS){
            // The scan state handler decides which class shows the anti-virus page. That class is
            // stored back into the item, so later calls compare against it. Example: while
            // ANTI_VIRUS shows AntiVirusFragmentIdle, a handler returning another class makes
            // sameFragment false, and the page is rebuilt even though currentPage is unchanged.
            Class fragmentClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
            sameFragment = (pageItem.fragmentClass.getName().equals(fragmentClass.getName()));
            pageItem.fragmentClass = fragmentClass;
        }

        // Calling navigateTo again for the page already shown does nothing, unless no fragment has
        // been shown yet or the anti-virus class changed.
        if ( (currentFragment==null) || (currentPage != pageType) || !sameFragment ) {
            showFragment(pageItem.fragmentClass);
            // currentPage is updated even if showFragment could not create the fragment; in that
            // case currentFragment still holds the previous one.
            currentPage = pageType;
            // notify listeners of the page change
            handler.sendEmptyMessage(28);
        }
    }
    /**
     * A page without an entry has no warning.
     */
    public final PageWarningLevel getWarningLevel(IPageNavigator.PageType pageType) {
        PageItem pageItem = pageItems.get(pageType);
        return pageItem != null ? pageItem.warningLevel : PageWarningLevel.NONE;
    }

    public final void setPageWarningLevel(IPageNavigator.PageType pageType, PageWarningLevel warningLevel){
        // pageType must have an entry in pageItems. For any other type pageItem is null, and the
        // assignment throws a NullPointerException.
        PageItem pageItem=pageItems.get(pageType);
        pageItem.warningLevel = warningLevel;
        // notify listeners of the warning level change
        Message msg = handler.obtainMessage(30, pageType.ordinal(), warningLevel.ordinal());
        handler.sendMessage(msg);
    }
    @Override
    public boolean handleMessage(Message inputMessage) {
        // 28 and 30 are the codes sent by navigateTo and setPageWarningLevel.
        switch (inputMessage.what){
            case 28: {
                // Iterating a ConcurrentHashMap key set never throws
                // ConcurrentModificationException, even if listeners change during delivery.
                for(String key:listeners.keySet()){
                    listeners.get(key).onPageChanged(currentPage);
                }
                return true;
            }
            case 30: {
              IPageNavigator.PageType pageType=IPageNavigator.PageType.values()[inputMessage.arg1];
              PageWarningLevel warningLevel=PageWarningLevel.values()[inputMessage.arg2];
              for(String key:listeners.keySet()){
                listeners.get(key).onWarningLevelChanged(pageType,warningLevel);
              }
              return true;
            }
        }
        // Returning false lets the Handler pass other messages on to its own handleMessage.
        return false;
    }
    /**
     * Holds one page's fragment class and warning level. The level starts at NONE and changes only
     * through setPageWarningLevel, while navigateTo may overwrite the fragment class for
     * ANTI_VIRUS.
     */
    public  class PageItem{
        IPageNavigator.PageType pageType;
        PageWarningLevel warningLevel;
        public Class<? extends Fragment> fragmentClass;
        public PageItem(IPageNavigator.PageType type,Class fragment){
            pageType=type;
            fragmentClass=fragment;
            warningLevel= PageWarningLevel.NONE;
        }
    }
    /**
     * Creates a new instance on every call, so the fragment class needs an accessible no-argument
     * constructor. If creation throws, the method returns without touching the container or
     * currentFragment.
     */
    public final void showFragment(Class<? extends Fragment> fragmentClass){
        Fragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception ex) {

            return;
        }
        // commit schedules the replace for the FragmentManager to run later rather than running it
        // immediately.
        fragmentManagerProvider.beginTransaction().replace(R.id.page_container, fragment).commit();
        currentFragment = fragment;

    }

    /**
     * Both callbacks run on the navigator's handler thread.
     */
    public interface OnPageChangedListener {

        /**
         *Fired when user navigates to another Page
         *
         * @param activePage The active Page
         */
        void onPageChanged(IPageNavigator.PageType activePage);

        void onWarningLevelChanged(IPageNavigator.PageType page, PageWarningLevel warningLevel);
    }
    public enum PageWarningLevel { NONE, MEDIUM, HIGH }

}
