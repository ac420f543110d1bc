/*
 * Starts protection and waits for ProtectionManager to report a final state. States 1 and 32 just
 * end the chain, while 64 and 65 first schedule the next update alarm and call resetSafeBrowsing.
 * The listener is removed before finishing; any other state is ignored and the step keeps waiting.
 */
package com.telteno.ms.activation;

import app.core.ProtectionManager;
import app.core.UpdateAlarmScheduler;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

class InitializationStep extends ActivationStep implements ProtectionManager.StateListener {

	private final ProtectionManager checkManager;
	private final ApplicationSettings models;


	public InitializationStep(ActivationContext context, IStepObserver observer) {
		super(context, observer);
		this.checkManager = ProtectionManager.getInstance(); 
		this.models = ApplicationSettings.loadCache();
	}

	@Override
	public final void execute() {
		// start initialization
		checkManager.addListener(this);
		// The listener is registered before start so that states reported from within start also
		// reach this step.
		checkManager.start(false, false);
	}

	@Override
	public final void onStateChanged(int state) {
		switch (state) {
			case 1:                                            
            case 32:
			{
				checkManager.removeListener(this);
				observer.onAllStepsDone();
				break;
			}
			case 64:
			{
				MobileSecurityApplication.getAppContext();

				checkManager.removeListener(this);
				
                UpdateAlarmScheduler updateScheduler = UpdateAlarmScheduler.getInstance(); 
                updateScheduler.scheduleNext();
                ProtectionManager.resetSafeBrowsing();
                
	
				observer.onAllStepsDone();
			}
			break;
			case 65:
			{	                
				checkManager.removeListener(this);

                UpdateAlarmScheduler updateScheduler = UpdateAlarmScheduler.getInstance(); 
                updateScheduler.scheduleNext();
                ProtectionManager.resetSafeBrowsing();
                
				observer.onAllStepsDone();
				break;
			}
		default:
			// Do nothing
		}
	}
}
