/*
 * Task run through a StepProgressFrame: started, updated, stoppable, polled for completion.
 */
package com.renrevia.workbench.gui;

public interface IStepTask {
	public void go(StepProgressFrame pProgressFrame);

	public void updateProgress(int pCurrent);

	public void stop();

	public boolean isDone();
}
