package app.core;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class ServiceLocator {
    
	private static ServiceLocator instance = null;
	
	private final Context context;
	private Services.ConnectionService connectionService;
	private Services.SecondaryService secondaryService;
	private Services.PrimaryService primaryService;
	
	private ServiceLocator(Context context) { 
		this.context = context;
	}
	
	/**
	 * Lazily created once on the application context.
	 */
	public static synchronized ServiceLocator getInstance() {
		if (instance == null)
			instance = new ServiceLocator(MobileSecurityApplication.getAppContext());
		return instance;
	}
	
	public final synchronized Services.PrimaryService getPrimaryService() {
		if (primaryService == null)
			primaryService = new DefaultPrimaryService(context, getSecondaryService(), getConnectionService());
		return primaryService;
	}
	
	private synchronized Services.SecondaryService getSecondaryService() {
		if (secondaryService == null)
			secondaryService = new DefaultSecondaryService(context);
		return secondaryService;
	}
	
	public final synchronized Services.ConnectionService getConnectionService() {
		if (connectionService == null)
			connectionService = new DefaultConnectionService();
        return connectionService;
	}

}
