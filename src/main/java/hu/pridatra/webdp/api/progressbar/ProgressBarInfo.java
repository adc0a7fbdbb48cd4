/*
 * Bundles a progress bar, one of its step entities and two step counters, maxStep and currentStep,
 * into one serializable record returned by the progress bar manager.
 */
package hu.pridatra.webdp.api.progressbar;

import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;

import java.io.Serializable;

/**
 * 
 * Maximum és current érték gyűjtő rekord
 */
public class ProgressBarInfo implements Serializable {
	private ProgressBarEntity progressBar;
	private ProgressBarStepEntity progressBarStep;

	/**
	 * With the no-arg constructor both counters start at 0 and both entity references stay null.
	 */
	private int maxStep;
	private int currentStep;

	public ProgressBarInfo() {
	}

	/**
	 * Sets all four fields in one call; the two counters are stored as given, with no relation
	 * enforced between them or the step entity.
	 */
	public ProgressBarInfo(ProgressBarEntity progressBar, ProgressBarStepEntity progressBarStep, int maxStep,
			int currentStep) {
		super();
		this.progressBar = progressBar;
		this.progressBarStep = progressBarStep;
		this.maxStep = maxStep;
		this.currentStep = currentStep;
	}

	public ProgressBarEntity getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBarEntity progressBar) {
		this.progressBar = progressBar;
	}

	public ProgressBarStepEntity getProgressBarStep() {
		return progressBarStep;
	}

	public void setProgressBarStep(ProgressBarStepEntity progressBarStep) {
		this.progressBarStep = progressBarStep;
	}

	public int getMaxStep() {
		return maxStep;
	}

	public void setMaxStep(int maxStep) {
		this.maxStep = maxStep;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

}
