/*
 * Holds moving-window mean, standard deviation and a variance series that SignalManipulation
 * computes from a signal for window size wz, next to the signal and time samples that pair with
 * each result. The two constructors line the samples up in different ways: the collection form
 * pairs result i with sample i, while the array form drops the last result of each series and
 * pairs result i with sample i+wz. Getters hand out the stored lists themselves, and setters
 * replace a list with a copy of their argument.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.signal.statistics.SignalManipulation;
import java.util.ArrayList;
import java.util.Collection;

public class MovingWindow {
	ArrayList<Float> mean;
	ArrayList<Long> time;
	ArrayList<Float> stdDev;
	ArrayList<Float> signal;
	ArrayList<Float> varianceFromStdev;
	/**
	 * Only recorded at construction; setWindowSize later changes this value but recomputes
	 * nothing.
	 */
	int windowSize;
	
	// keeps only as many signal and time values as there are window results
	public MovingWindow(Collection<Float> signal, Collection<Long> time, int wz) {
		windowSize = wz;
		mean = new ArrayList<Float>(SignalManipulation.getAverageCollection(signal, wz));
		stdDev = new ArrayList<Float>(SignalManipulation.getStdDevCollection(signal, wz));
		varianceFromStdev = new ArrayList<Float>(SignalManipulation.varianceFromStdev(signal, mean, stdDev, wz));
		this.signal = new ArrayList<Float>();
		this.time = new ArrayList<Long>();
		
		// Copied into lists so samples can be read by index; the loop below throws
		// IndexOutOfBoundsException if signal or time holds fewer elements than mean.
		ArrayList<Float> sig =  new ArrayList<Float>(signal);
		ArrayList<Long> tim = new ArrayList<Long>(time);
		
		for (int i=0; i < mean.size(); i++) {
			this.signal.add(sig.get(i));
			this.time.add(tim.get(i));
		}
	}
	
	public MovingWindow(Float[] signal, Long[] time, int wz) {
		windowSize = wz;
		mean = new ArrayList<Float>(SignalManipulation.getAverageCollection(signal, wz));
		stdDev = new ArrayList<Float>(SignalManipulation.getStdDevCollection(signal, wz));
		// Each of the three result lists must be non-empty here, because remove(size()-1) on an
		// empty list throws IndexOutOfBoundsException.
		varianceFromStdev = new ArrayList<Float>(SignalManipulation.varianceFromStdev(signal, mean, stdDev, wz));
		
		//Remove last element from each members 
		mean.remove(mean.size()-1);
		stdDev.remove(stdDev.size()-1);
		varianceFromStdev.remove(varianceFromStdev.size()-1);
		
		this.signal = new ArrayList<Float>();
		this.time = new ArrayList<Long>();

		// Offsets the samples by wz; for example with wz = 3 and 5 results left after the removal,
		// samples 3 to 7 are kept, so both arrays need at least mean.size() + wz elements.
		for (int i = 0; i < mean.size(); i++) {
			this.signal.add(signal[i+wz]);
			this.time.add(time[i+wz]);
		}
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("windowSize:  ");
		s.append(windowSize + "\n");
		s.append("time: ");
		s.append(time + "\n");
		s.append("signal: ");
		s.append(signal + "\n");
		s.append("mean: ");
		s.append(mean + "\n");
		s.append("stdev: ");
		s.append(stdDev + "\n");
		s.append("varianceFromDev: ");
		s.append(varianceFromStdev);
		return s.toString();
	}

	/**
	 * Returns the live list, so changes made through it alter this object; the setters, by
	 * contrast, copy.
	 */
	public Collection<Float> getMean() {
		return mean;
	}

	public Collection<Long> getTime() {
		return time;
	}
	
	public Collection<Float> getStdDev() {
		return stdDev;
	}
	
	public Collection<Float> getSignal() {
		return signal;
	}

	public Collection<Float> getVarianceFromStdev() {
		return varianceFromStdev;
	}
	
	public int getWindowSize(){
		return windowSize;
	}
	
	/**
	 * Each setter replaces one list only, so keeping mean, stdDev, varianceFromStdev, signal and
	 * time the same length is up to the caller.
	 */
	public void setMean(Collection<Float> mean){
		this.mean=new ArrayList<Float>(mean);
	}
	
	public void setTime(Collection<Long> time){
		this.time=new ArrayList<Long>(time);
	}

	public void setStdDev(Collection<Float> stdDev){
		this.stdDev=new ArrayList<Float>(stdDev);
	}

	public void setSignal(Collection<Float> signal){
		this.signal=new ArrayList<Float>(signal);
	}

	public void setVarianceFromStdev(Collection<Float> varianceFromStdev){
		this.varianceFromStdev=new ArrayList<Float>(varianceFromStdev);
	}
	
	public void setWindowSize(int windowSize){
		this.windowSize=windowSize;
	}
	
}
