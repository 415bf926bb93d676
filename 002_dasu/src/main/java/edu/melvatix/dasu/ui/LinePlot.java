/*
 * Holds one or more named series of (x, y) points plus a map of options, and turns them into a
 * nested list for a plotting client. The first series comes from a constructor; addSeries adds
 * more that reuse the x keys of an existing series. enableAxisTitles and addOption add entries to
 * the options map. generatePlot then returns a two-element list: the series as label/data maps,
 * followed by the options map.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinePlot implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The valid range for setXLabelFormat is FORMAT_TIME through FORMAT_NUMBER; other values are
     * ignored.
     */
    public static final int FORMAT_TIME = 1;
    public static final int FORMAT_DATE = 2;
    public static final int FORMAT_DAY_WEEK = 3;
    public static final int FORMAT_MONTH = 4;
    public static final int FORMAT_NUMBER = 5;

    /**
     * Keyed by series title; being a HashMap, generatePlot and addSeries see the series in no
     * fixed order.
     */
    private Map<String, List<Pair<Long, Float>>> series = new HashMap<String, List<Pair<Long, Float>>>();
    private Map<String, Object> options = new HashMap<String, Object>();

    private boolean showHighlight;
    private long x1Highlight;
    private long x2Highlight;

    private String id = "";

    private String xLabel = "";
    private String yLabel = "";
    private int xLabelFormat = FORMAT_TIME;

    public LinePlot()
    {

    }

    /**
     * Pairs each x from genXaxis with the next y value, so yValues must have at least as many
     * elements as that x axis, and any extra y values are dropped. Labels, format and the
     * plotTitle option are set only when at least one point results, so empty input leaves a plot
     * holding just its id.
     */
    public LinePlot(String id, String plotTitle, Collection<Long> xValues, Collection<Float> yValues, String xLabel, String yLabel,
            int xLabelFormat)
    {
        this.id = id;

        List<Long> xAxis = genXaxis(xValues, yValues);

        List<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();

        Iterator<Long> xIter = xAxis.iterator();
        Iterator<Float> yIter = yValues.iterator();
        while (xIter.hasNext())
        {
            dataValues.add(new Pair<Long, Float>(xIter.next(), yIter.next()));
        }

        if (dataValues.size() > 0)
        {
            if (plotTitle == null)
            {
                // A null title becomes the series key "default".
                plotTitle = "default";
            }

            if (xLabel != null)
            {
                this.xLabel = xLabel;
            }

            if (yLabel != null)
            {
                this.yLabel = yLabel;
            }

            series.put(plotTitle, dataValues);

            setXLabelFormat(xLabelFormat);

            // defaults
            addOption("plotTitle", plotTitle);
        }

    }

    /**
     * Stores the given list itself as the series, with no copy and no emptiness check; unlike the
     * other constructor, it adds no plotTitle option.
     */
    public LinePlot(List<Pair<Long, Float>> dataValues, String plotTitle, String xlabel, String ylabel, int xLabelFormat)
    {

        if (plotTitle == null)
        {
            plotTitle = "default";
        }

        if (xlabel != null)
        {
            xLabel = xlabel;
        }

        if (ylabel != null)
        {
            yLabel = ylabel;
        }

        series.put(plotTitle, dataValues);
        setXLabelFormat(xLabelFormat);
    }

    /**
     * Each non-null label adds an axis map that draws the label on a canvas at 16 pixels. Labels
     * start as empty strings, so both axes get a map unless a setter stored null.
     */
    public void enableAxisTitles()
    {
        if (this.xLabel != null)
        {
            Map<String, Object> axisLabels = new HashMap<String, Object>();
            axisLabels.put("axisLabel", this.xLabel);
            axisLabels.put("axisLabelUseCanvas", true);
            axisLabels.put("axisLabelFontSizePixels", 16);

            addOption("xaxis", axisLabels);
        }

        if (this.yLabel != null)
        {
            Map<String, Object> axisLabels = new HashMap<String, Object>();
            axisLabels.put("axisLabel", this.yLabel);
            axisLabels.put("axisLabelUseCanvas", true);
            axisLabels.put("axisLabelFontSizePixels", 16);

            addOption("yaxis", axisLabels);
        }
    }

    public void addOption(String name, Object val)
    {

        // An existing option of the same name is replaced.
        options.put(name, val);
    }

    /**
     * Uses the given x values, unless they are missing or the first and last
     * are equal; then the points are numbered from 1.
     * 
     * @param xValues
     * @param yValues
     * @return
     */
    private List<Long> genXaxis(Collection<Long> xValues, Collection<Float> yValues)
    {
        List<Long> xAxis = new ArrayList<Long>();

        if (xValues != null && !xValues.isEmpty())
        {
            Iterator<Long> iter = xValues.iterator();

            // Only the first and last elements are compared. With x values 5, 9, 5 and three y
            // values, the axis becomes 1, 2, 3; with 1000, 2000, 3000, the values are copied as
            // they are.
            long first = iter.next();

            long last = first;

            while (iter.hasNext())
            {
                last = iter.next();
            }

            if (last == first)
            {
                // not time based
                for (long i = 1; i <= yValues.size(); i++)
                {
                    xAxis.add(i);
                }

                return xAxis;
            }
            else
            {
                xAxis = new ArrayList<Long>(xValues);

                return xAxis;
            }
        }
        else
        {
            for (long i = 1; i <= yValues.size(); i++)
            {
                xAxis.add(i);
            }

            return xAxis;
        }
    }

    public boolean addSeries(String title, Collection<Float> yValues)
    {
        // Takes whichever series the HashMap yields first as the source of x keys; if no series
        // exists yet, indexing the empty array throws.
        List<Pair<Long, Float>> points = (List<Pair<Long, Float>>) series.values().toArray()[0];

        // A length mismatch is rejected with a console message and a false result.
        if (yValues.size() != points.size())
        {
            System.out.println("series is not the same length as original");
            return false;
        }

        List<Long> xAxis = new ArrayList<Long>();

        for (int i = 0; i < points.size(); i++)
        {
            xAxis.add(points.get(i).getKey());
        }

        List<Pair<Long, Float>> dataValues = new ArrayList<Pair<Long, Float>>();

        Iterator<Long> xIter = xAxis.iterator();
        Iterator<Float> yIter = yValues.iterator();
        while (xIter.hasNext())
        {
            dataValues.add(new Pair<Long, Float>(xIter.next(), yIter.next()));
        }

        // Two empty lists give false; otherwise the new series replaces any series with the same
        // title.
        if (dataValues.size() > 0)
        {
            series.put(title, new ArrayList<Pair<Long, Float>>());
            series.get(title).addAll(dataValues);

            return true;
        }

        return false;
    }

    /**
     * Each output point is [index, y], counting from 0, and the stored x key is not written. For x
     * keys 1000 and 2000, the points are [0, y1] and [1, y2].
     */
    private List<Object> genSeries(List<Pair<Long, Float>> points)
    {
        List<Object> plot = new ArrayList<Object>();

        for (int i = 0; i < points.size(); i++)
        {
            Pair<Long, Float> p = points.get(i);

            List<Object> point = new ArrayList<Object>();

            point.add(i);
            point.add(p.getValue());
            plot.add(point);
        }

        return plot;
    }

    private Map<String, Object> genSeriesMap(String label, List<Pair<Long, Float>> points)
    {
        Map<String, Object> plotMap = new HashMap<String, Object>();

        plotMap.put("label", label);
        plotMap.put("data", genSeries(points));

        return plotMap;
    }

    /**
     * Builds fresh lists on each call but puts in the live options map, so later addOption calls
     * show through a result already returned.
     */
    public List<Object> generatePlot()
    {

        // first value: list of series, each a label and a data array of
        // points; second value: the plot options

        List<Object> w1 = new ArrayList<Object>();

        for (String name : series.keySet())
        {
            w1.add(genSeriesMap(name, series.get(name)));
        }

        List<Object> w2 = new ArrayList<Object>();

        w2.add(w1);
        w2.add(options);

        return w2;
    }

    public void setXLabelFormat(int format)
    {
        // An out-of-range format keeps the current value, which starts as FORMAT_TIME.
        if (format >= FORMAT_TIME && format <= FORMAT_NUMBER)
        {
            this.xLabelFormat = format;
        }
    }

    public int getXLabelFormat()
    {
        return xLabelFormat;
    }

    /**
     * Sets the flag and both ends in one step; the ends are stored as given, with no ordering
     * check.
     */
    public void HighlightSection(long x1, long x2)
    {
        showHighlight = true;
        x1Highlight = x1;
        x2Highlight = x2;
    }

    public List<Pair<Long, Float>> getSeries(String seriesName)
    {
        // Returns the live list, so edits change this plot; returns null for a null or unknown
        // name.
        if (seriesName != null && series.containsKey(seriesName))
        {
            return series.get(seriesName);
        }

        return null;
    }

    public void setXLabel(String xlabel)
    {
        this.xLabel = xlabel;
    }

    public void setYLabel(String ylabel)
    {
        this.yLabel = ylabel;
    }

    public String getXLabel()
    {
        return xLabel;
    }

    public String getyLabel()
    {
        return yLabel;
    }

    public boolean isShowHighlight()
    {
        return showHighlight;
    }

    public void setShowHighlight(boolean showHighlight)
    {
        this.showHighlight = showHighlight;
    }

    public long getX1Highlight()
    {
        return x1Highlight;
    }

    /**
     * Takes an int, which is widened into the long field.
     */
    public void setX1Highlight(int x1Highlight)
    {
        this.x1Highlight = x1Highlight;
    }

    public long getX2Highlight()
    {
        return x2Highlight;
    }

    public void setX2Highlight(int x2Highlight)
    {
        this.x2Highlight = x2Highlight;
    }

    public String getxLabel()
    {
        return xLabel;
    }

    public void setxLabel(String xLabel)
    {
        this.xLabel = xLabel;
    }

    public void setyLabel(String yLabel)
    {
        this.yLabel = yLabel;
    }

    public Map<String, List<Pair<Long, Float>>> getSeries()
    {
        // Returns the map itself, not a copy.
        return series;
    }

    /**
     * Replaces the map reference, so the plot then shares the map with the caller.
     */
    public void setSeries(Map<String, List<Pair<Long, Float>>> series)
    {
        this.series = series;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getYLabel()
    {
        return yLabel;
    }
}
