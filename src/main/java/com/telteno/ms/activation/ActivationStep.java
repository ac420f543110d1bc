/*
 * Base for one activation step: it holds the shared ActivationContext and the observer it reports
 * to, and execute starts its work.
 */
package com.telteno.ms.activation;

abstract class ActivationStep {

	public interface IStepObserver {
		void onStepResult(int result);
		void startStep(int stepIdx);
		void onAllStepsDone();
	}
	
	public ActivationStep(ActivationContext context, IStepObserver observer)
	{
		this.context = context;
		this.observer = observer;
	}
	
	final ActivationContext context;
	final IStepObserver observer;
	
	public abstract void execute();
}
