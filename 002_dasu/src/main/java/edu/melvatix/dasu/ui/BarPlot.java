package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Basic class representing a bar plot for Dasu. This class is used to store the
 * data being plotted (in one or multiple series) along with the options used by
 * the front-end.
 */
public class BarPlot implements Serializable {

	private static final long serialVersionUID = 1L;

	private HashMap<String, ArrayList<Pair<String, Float>>> series = new HashMap<String, ArrayList<Pair<String, Float>>>();

	private HashMap<String, Object> options = new HashMap<String, Object>();
	
	private String id = "";

	private String xLabel = "";
	private String yLabel = "";

	public BarPlot() {}

	/**
	 * 
	 * @param id
	 * @param plotTitle
	 * @param xValues
	 * @param yValues
	 * @param xLabel
	 * @param yLabel
	 */
	public BarPlot(String id, String plotTitle, Collection<String> xValues,
			Collection<Float> yValues, String xLabel, String yLabel) {

		this.id = id;
		
		// generate the x-axis from the inputs
		ArrayList<String> xAxis = genXaxis(xValues, yValues);

		// add the data to the series automatically
		ArrayList<Pair<String, Float>> dataValues = new ArrayList<Pair<String, Float>>();
		// if both datasets aren't the same length ignore the data
		if (xAxis.size() != yValues.size())
			return;

		// populate the dataValues set
		Iterator<String> xIter = xAxis.iterator();
		Iterator<Float> yIter = yValues.iterator();
		while (xIter.hasNext()) {
			dataValues.add(new Pair<String, Float>(xIter.next(), yIter.next()));
		}

		// if the dataValues set has data in it, add it to the series
		if (dataValues.size() > 0) {
			if (plotTitle == null)
				plotTitle = "default";

			// set non-null xlabel and ylabel
			if (xLabel != null)
				this.xLabel = xLabel;
			if (yLabel != null)
				this.yLabel = yLabel;

			// add the series
			series.put(plotTitle, dataValues);
			setXorder(xAxis);
			addOption("plotTitle", plotTitle);
		}
	}

	public BarPlot(String id, String plotTitle, String[] xValues,
			Float[] yValues, String xLabel, String yLabel) {
		this(id, plotTitle, xValues != null ? Arrays.asList(xValues) : null,
				Arrays.asList(yValues), xLabel, yLabel);
		System.out.println(id + " " + plotTitle + " " + xValues + " "
				+ Arrays.asList(yValues) + " " + xLabel + " " + yLabel);
	}

	public BarPlot(ArrayList<Pair<String, Float>> dataValues, String plotTitle, String xlabel, String ylabel) {
		if(plotTitle == null)
			plotTitle = "default";
		if(xlabel != null)
			xLabel = xlabel;
		if(ylabel != null)
			yLabel = ylabel;
			
		series.put(plotTitle, dataValues);
		ArrayList<String> xAxis = new ArrayList<String>();
		for(Pair<String,Float> p : dataValues)
			xAxis.add(p.getKey());
		setXorder(xAxis);
	}
	
	/**
	 * generates a consecutive string series for the xAxis
	 * 
	 * @param xValues
	 * @param yValues
	 * @return
	 */
	public ArrayList<String> genXaxis(Collection<String> xValues,
			Collection<Float> yValues) {

		ArrayList<String> xAxis = new ArrayList<String>();

		// without x values, number the y values consecutively from zero
		if (xValues == null) {
			for (Integer i = 0; i < yValues.size(); i++) {
				xAxis.add(i.toString());
			}
			return xAxis;
		}

		xAxis = new ArrayList<String>(xValues);

		return xAxis;
	}

	/**
	 * Sets the x-axis ordering for the plot.
	 * 
	 * @param order
	 */
	public void setXorder(List<String> order) {
		options.put("xOrder", new ArrayList<String>(order));
	}

	/**
	 * Gets the order of the x values for the plot
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getXorder() {
		return (ArrayList<String>) options.get("xOrder");
	}

	/**
	 * Adds additional series to Barplot
	 * 
	 * @param title
	 * @param yValues
	 * @return
	 */
	public boolean addSeries(String title, Collection<Float> yValues) {

		if (series.isEmpty())
			return false;

		// grab the x scale from one of the series

		@SuppressWarnings("unchecked")
		ArrayList<Pair<String, Float>> points = (ArrayList<Pair<String, Float>>) (series
				.values()).toArray()[0];
		if (yValues.size() != points.size()) {
			System.out.println("series is not the same length as original");
			return false;
		}
		ArrayList<String> xAxis = new ArrayList<String>();
		for (int i = 0; i < points.size(); i++)
			xAxis.add(points.get(i).getKey());

		ArrayList<Pair<String, Float>> dataValues = new ArrayList<Pair<String, Float>>();

		Iterator<String> xIter = xAxis.iterator();
		Iterator<Float> yIter = yValues.iterator();
		while (xIter.hasNext()) {
			dataValues.add(new Pair<String, Float>(xIter.next(), yIter.next()));
		}

		if (dataValues.size() > 0) {
			series.put(title, new ArrayList<Pair<String, Float>>());
			series.get(title).addAll(dataValues);
			return true;
		}

		return false;
	}

	/**
	 * adds additional series to Barplot
	 * 
	 * @param title
	 * @param yValues
	 * @return
	 */
	public boolean addSeries(String title, Float[] yValues) {
		return addSeries(title, Arrays.asList(yValues));
	}

	private ArrayList<Object> genSeriesMap(String name,
			ArrayList<Pair<String, Float>> points) {

		ArrayList<Object> ret = new ArrayList<Object>();
		HashMap<String, Float> plotMap = new HashMap<String, Float>();
		for (Pair<String, Float> p : series.get(name))
			plotMap.put(p.getKey(), p.getValue());
		ret.add(name);
		ret.add(plotMap);
		return ret;

	}

	/**
	 * Plot data as an array list containing two elements: 1.) List of plot
	 * series, each a list of its name and a map of x to y values 2.) Map of
	 * options specific to this plot
	 * 
	 * @return
	 */
	public ArrayList<Object> generatePlot() {
		ArrayList<Object> seriesList = new ArrayList<Object>();
		ArrayList<Object> plot = new ArrayList<Object>();

		// iterate over series and options creating a Map
		for (String name : series.keySet())
			seriesList.add(genSeriesMap(name, series.get(name)));

		plot.add(seriesList);
		plot.add(options);
		return plot;
	}

	/**
	 * Returns points in series for creating a plot
	 * 
	 * @param seriesName
	 * @return
	 */
	public ArrayList<Pair<String, Float>> getSeries(String seriesName) {
		if (seriesName == null || !series.containsKey(seriesName)) {
			return null;
		}
		return series.get(seriesName);
	}

	/**
	 * returns all plot series names
	 * 
	 * @return
	 */
	public Collection<String> getSeriesNames() {
		return series.keySet();
	}

	/**
	 * Used to add custom options to a series plot
	 * 
	 * @param name
	 * @param val
	 */
	public void addOption(String name, Object val) {
		options.put(name, val);
	}

	public Collection<String> getOptions() {
		ArrayList<String> ret = new ArrayList<String>();
		for (String key : options.keySet()) {
			if (!key.equals("xOrder"))
				ret.add(key);
		}
		return ret;
	}

	public void setXLabel(String xlabel) {
		xLabel = xlabel;
	}

	public void setYLabel(String ylabel) {
		yLabel = ylabel;
	}

	public String getXLabel() {
		return xLabel;
	}

	public String getyLabel() {
		return yLabel;
	}

	/*
	 * Getters and Setters
	 */
	public String getxLabel() {
		return xLabel;
	}

	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}

	public HashMap<String, ArrayList<Pair<String, Float>>> getSeries() {
		return series;
	}

	public void setSeries(
			HashMap<String, ArrayList<Pair<String, Float>>> series) {
		this.series = series;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getYLabel() {
		return yLabel;
	}
	
	

}
