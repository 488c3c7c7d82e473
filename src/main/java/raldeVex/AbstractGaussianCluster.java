/*
 * Holds the normal distribution (mean, standard deviation, variance) that each cluster shape uses,
 * along with the score of the merge that produced the cluster. Subclasses add the spatial extent,
 * the volume and the scoring, and use getF to weight each size by its Gaussian density.
 */
package raldeVex;

import java.text.DecimalFormat;

public abstract class AbstractGaussianCluster implements ICluster {
	/**
	 * Mean, std and variance are stored independently and no setter derives one from another, so
	 * callers set std and variance together.
	 */
	private double mean;
	private double std;
	private double variance;
	private double lastMergingScore;

	/**
	 * Normal density at x, computed as exp(-((x-mean)/std)²/2) / (sqrt(2π)·std); for example, x
	 * equal to mean with std 1 gives about 0.399.
	 */
	public static double getF(double x, double mean, double std) {
		double sqrt_PI = Math.sqrt(2 * Math.PI);
		double denominator = sqrt_PI * std;
		double exponential = Math.exp(-1 / 2.0 * Math.pow((x - mean) / std, 2));
		return exponential / denominator;
	}
	public double getF(double x) {
		return getF(x, getMean(), getStd());
	}

	public double getMean() {
		return mean;
	}

	public void setMean(double mean) {
		this.mean = mean;
	}

	public double getStd() {
		return std;
	}

	public void setStd(double std) {
		this.std = std;
	}

	public double getVariance() {
		return variance;
	}

	public void setVariance(double variance) {
		this.variance = variance;
	}

	public abstract double getVolume();

	public double getLastMergingScore() {
		return lastMergingScore;
	}

	public void setLastMergingScore(double lastMergingScore) {
		this.lastMergingScore = lastMergingScore;
	}

	@Override
	public String getStdToString(DecimalFormat dec) {
		return dec.format(getStd());
	}

	@Override
	public String getLastMergingScoreToString() {
		return Double.toString(getLastMergingScore());
	}

}
