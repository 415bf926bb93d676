package edu.melvatix.dasu.signal.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math.stat.descriptive.rank.Percentile;

/**
 * Statistics over signals: percentiles and moving-window means and standard deviations.
 */
public class SignalManipulation {

	/**
	 * The pct-th percentile (0 < pct <= 100) of the values; null when there are none.
	 */
	public static Float getPercentile(Collection<Float> values, double pct) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		double[] v = new double[values.size()];
		int i = 0;
		for (Float f : values) {
			v[i++] = f;
		}
		Percentile percentile = new Percentile();
		percentile.setQuantile(pct);
		return (float) percentile.evaluate(v);
	}

	/**
	 * The mean of each window of wz consecutive values: n values give n - wz + 1 means, the i-th
	 * over values i .. i+wz-1.
	 */
	public static Collection<Float> getAverageCollection(Collection<Float> signal, int wz) {
		return getAverageCollection(signal.toArray(new Float[0]), wz);
	}

	public static Collection<Float> getAverageCollection(Float[] signal, int wz) {
		List<Float> ret = new ArrayList<Float>();
		for (int i = 0; i + wz <= signal.length; i++) {
			ret.add(mean(signal, i, wz));
		}
		return ret;
	}

	/**
	 * The (population) standard deviation of each window, as getAverageCollection.
	 */
	public static Collection<Float> getStdDevCollection(Collection<Float> signal, int wz) {
		return getStdDevCollection(signal.toArray(new Float[0]), wz);
	}

	public static Collection<Float> getStdDevCollection(Float[] signal, int wz) {
		List<Float> ret = new ArrayList<Float>();
		for (int i = 0; i + wz <= signal.length; i++) {
			ret.add(stdDev(signal, i, wz));
		}
		return ret;
	}

	/**
	 * For each window, how many of its standard deviations the window's last value lies from its
	 * mean (0 where the deviation is 0).
	 */
	public static Collection<Float> varianceFromStdev(Collection<Float> signal, List<Float> mean, List<Float> stdDev, int wz) {
		return varianceFromStdev(signal.toArray(new Float[0]), mean, stdDev, wz);
	}

	public static Collection<Float> varianceFromStdev(Float[] signal, List<Float> mean, List<Float> stdDev, int wz) {
		List<Float> ret = new ArrayList<Float>();
		for (int i = 0; i < mean.size() && i < stdDev.size(); i++) {
			float sd = stdDev.get(i);
			ret.add(sd == 0 ? 0f : (signal[i + wz - 1] - mean.get(i)) / sd);
		}
		return ret;
	}

	private static float mean(Float[] signal, int from, int wz) {
		double sum = 0;
		for (Float f : Arrays.asList(signal).subList(from, from + wz)) {
			sum += f;
		}
		return (float) (sum / wz);
	}

	private static float stdDev(Float[] signal, int from, int wz) {
		double m = mean(signal, from, wz);
		double sum = 0;
		for (int i = from; i < from + wz; i++) {
			sum += (signal[i] - m) * (signal[i] - m);
		}
		return (float) Math.sqrt(sum / wz);
	}
}
