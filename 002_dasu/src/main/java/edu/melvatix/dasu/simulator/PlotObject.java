package edu.melvatix.dasu.simulator;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.ui.LinePlot;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Collects values of one fact type as session samples in AMCoordinatorV2. The x axis is stored
 * under type + did + "_xaxis" and each field under type + did + "_" + fieldName.
 */
public class PlotObject {

	public String type = null;
	public String did = "";
	public HashMap<String, String> fieldsToLabels = new HashMap<String, String>();
	
	/**
	 * Constructor.
	 * 
	 * @param type Type of Fact for which these values are extracted. Should be used
	 * 		  with addFields().
	 */
	public PlotObject(final String type) {
		this.type = type;
		
		//At construction, create a session sample for X axis
		AMCoordinatorV2.sessionSampleCreate(this.type + "_xaxis", 60);
		// Prefills the x axis with 60 values, written in order from 60 down to 1.
		for (long i = 60; i > 0; i--) {
			AMCoordinatorV2.sessionSampleSetValue(this.type + "_xaxis", i);
		}
	}
	
	// Use this constructor to individual plot traces for each directive.
	public PlotObject(final String type, final String did) {
		this.type = type;
		this.did = did;
		
		//At construction, create a session sample for X axis
		AMCoordinatorV2.sessionSampleCreate(this.type + this.did + "_xaxis", 60);
		// Same as the one-argument constructor, but the keys include did. That one leaves did as
		// "", so its keys reduce to type + "_xaxis".
		for (long i = 60; i > 0; i--) {
			AMCoordinatorV2.sessionSampleSetValue(this.type + this.did + "_xaxis", i);
		}
	}
	
	/**
	 * Prepares the LinePlot for this data.
	 * 
	 * @param fieldName The name of the field from the Fact we need to fetch.
	 * @return The LinePlot with data, null if field name is not valid.
	 */
	public LinePlot getPlot(final String fieldName) {
		// Only fields registered through addFields can be plotted; any other name returns null.
		if (fieldsToLabels.keySet().contains(fieldName)) {
			String plotName = this.type + "_" + fieldName;
			String plotTitle = fieldName;
			Collection<Float> yAxis = new ArrayList<Float>();
			Collection<Long> xAxis = new ArrayList<Long>();
			
			// Stored values come back as Comparable and are parsed from toString(), so every x
			// value must print as a long.
			Collection<?> xTmp = AMCoordinatorV2.sessionSampleGetValues(this.type + this.did + "_xaxis");

			for (Object o : xTmp) {
				xAxis.add(Long.parseLong(o.toString()));
			}
			
			Collection<?> yTmp = AMCoordinatorV2.sessionSampleGetValues(this.type + this.did + "_" + fieldName);
			
			for (Object o : yTmp)
				yAxis.add(Float.parseFloat(o.toString()));

			LinePlot plot = new LinePlot(plotName, plotTitle, xAxis, yAxis, "(time)", fieldsToLabels.get(fieldName), 5);
			
			return plot;
		}
           return null;
	}
	
	/**
	 * Adds a field to the plot.
	 * 
	 * @param fieldName The name of the field to add, for example "age". Field should be
	 * 		  part of the Fact which is being plotted.
	 * @param label The label by which this field needs to be displayed in the plot,
	 * 		  example would be "ageLabel".
	 */
	private void addField(final String fieldName, final String label) {
		fieldsToLabels.put(fieldName, label);
	}
	
	/**
	 * Adds fields to the plot in one go.
	 * 
	 * @param fieldNames the name of the fields to add, iterator, needs to correspond with labels being
	 * 		  supplied.
	 * @param labels Iterator of labels.
	 */
	public void addFields(Collection<String> fieldNames, final Collection<String> labels) {
		// If the sizes differ, nothing is added and no error is reported. A repeated field name
		// keeps the label that comes last.
		if (fieldNames.size() != labels.size())
			return;
		
		Iterator<String> iterName = fieldNames.iterator();
		Iterator<String> iterLabel = labels.iterator();
		
		while (iterName.hasNext()) {
			String name = iterName.next();
			String label = iterLabel.next();
			addField(name, label);
		}
	}
	
	/**
	 * Creates a tuple from the given information for a particular field and stores it.
	 * 
	 * @param x The x value for the given tuple.
	 * @param y The y value for the given tuple, can be from any class.
	 * @param fieldName Name of the field whose value is being added.
	 * @return true if the value was added, false otherwise.
	 */
	private boolean addTuple(Long x, Object y, String fieldName) {
		// A null property value is plotted as 0.
		if (y == null)
			y = new Long(0);
		if (fieldsToLabels.keySet().contains(fieldName)) {
			// The value must print as a number; otherwise NumberFormatException reaches addToPlot.
			Float yVal = Float.parseFloat(y.toString());
			String token = this.type + this.did + "_" + fieldName;

			// The y sample for a field is created on its first accepted value.
			if (!AMCoordinatorV2.sessionSampleExists(token)) {
				AMCoordinatorV2.sessionSampleCreate(token, 60);
			}
			// Each accepted tuple writes one y value; addToPlot writes one x value per fact.
			AMCoordinatorV2.sessionSampleSetValue(token, yVal);

			return true;
		}
		return false;
	}
	
	public boolean addToPlot(final FactTemplate factObject, final Long time) {
		// This is a substring test on Class.toString(), e.g. "class a.b.FooBar". So type "Foo"
		// also matches FooBar.
		if (!factObject.getClass().toString().contains(this.type))
			return false;
		
		Object value;

		try {
			BeanInfo beanInfoOfMyClass = Introspector.getBeanInfo(factObject.getClass());
			PropertyDescriptor[] propertiesOfMyClass = beanInfoOfMyClass.getPropertyDescriptors();
			boolean added = false;
			// Every readable bean property is read. addTuple ignores names not in fieldsToLabels.
			for (int i = 0; i < propertiesOfMyClass.length; i++) {
				Method m = propertiesOfMyClass[i].getReadMethod();
				value = m.invoke(factObject);
				String name = propertiesOfMyClass[i].getName();
				added |= addTuple(time, value, name);
			}
			if (added)
				AMCoordinatorV2.sessionSampleSetValue(this.type + this.did + "_xaxis", time);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Lists every public field whose value is not null.
	 */
	public String toString() {
		String ret = "PlotObject: <";
		try {
			for (Field f : this.getClass().getFields()) {
				if (f.get(this) != null) {
					ret = ret.concat(f.getName() + ": " + f.get(this).toString() + " ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ret = ret.concat(">");
		return ret;
	}
}
