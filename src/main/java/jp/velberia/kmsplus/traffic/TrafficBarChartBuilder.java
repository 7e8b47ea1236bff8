/*
 * Builds a bar chart view from per-day traffic values keyed by a number whose last two digits are
 * the day and the two digits before them the month. getChartView combines a one-series dataset
 * from buildDataset with a renderer from buildRenderer. buildRenderer styles the series, then
 * configureRenderer sets the title, axes, labels and scrolling limits. Bars and labels sit at
 * positions 1, 2, 3 and so on in SparseArray key order, and the x window shows seven positions
 * ending at today's day number.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TrafficBarChartBuilder {
    private String title = "";
    private Context context;

    public TrafficBarChartBuilder(Context ctx, String title) {
        context = ctx;
        this.title = title;
    }

    private void configureRenderer(XYMultipleSeriesRenderer renderer,
                                   SparseArray<Double> data) {
        renderer.setChartTitle(title);
        // Text sizes are 13.5 scaled by display density, giving 27 px on a density of 2.
        renderer.setChartTitleTextSize((float) (13.5 * context
                .getResources().getDisplayMetrics().density));
        renderer.setLabelsTextSize((float) (13.5 * context
                .getResources().getDisplayMetrics().density));
        renderer.setLabelsColor(Color.BLACK);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);
        renderer.setYLabels(0);
        renderer.setXLabels(0);
        renderer.setBarSpacing(5);
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setShowAxes(true);
        renderer.setShowGrid(true);
        renderer.setGridColor(Color.LTGRAY);
        renderer.setMargins(new int[]{0 ,0 ,0 ,0});
        renderer.setMarginsColor(ContextCompat.getColor(context, R.color.foreground));
        renderer.setShowLegend(false);

        // Zooming is off and only horizontal panning is allowed, so the user scrolls through days
        // at a fixed scale.
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(true, false);
        renderer.setApplyBackgroundColor(false);
        renderer.setMargins(new int[]{0, 0, 0, 0});
        // 当前的月份
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // 当前月份的最大时间
        int maxday = Calendar.getInstance().getActualMaximum(Calendar.DATE);
        // 当前时间
        int currday = Calendar.getInstance().get(Calendar.DATE);

        double minX = 0.5, maxX = 0.5;
        // Shows a seven-unit window ending at today. On day 10 the axis spans 3.5 to 10.5, which
        // covers positions 4 to 10. Before day 7 it stays at 0.5 to 7.5.
        if (currday >= 7) {
            minX = currday - 6.5;
            maxX = currday + 0.5;
        } else {
            minX = 0.5;
            maxX = 7.5;
        }

        renderer.setXAxisMin(minX);
        renderer.setXAxisMax(maxX);

        for (int i = 0; i != data.size(); i++) {
            int day = data.keyAt(i);
            // A key such as 305 gives month 3 and day 5, which is labelled "3.5".
            int mouth = day / 100 % 100;
            day = day % 100;
            renderer.addXTextLabel(i + 1,
                    String.format("%d.%d", mouth, day));
        }

        double yMax, yMin;

        // Leaves a quarter of headroom above the tallest bar, so a maximum of 300 gives an axis
        // top of 400. With no data, or only zero values, the axis top is 0.
        yMax = 4d * findMaxValue(data) / 3d;
        yMin = 0;

        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        // 固定范围轴
        renderer.setPanLimits(new double[]{0.5, maxday + 0.5, 0, yMax});
    }

    private XYMultipleSeriesDataset buildDataset(SparseArray<Double> data) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        CategorySeries cs = new CategorySeries("");
        for (int i = 0; i != data.size(); i++) {
            // Values are added in key order so each bar lines up with the label at the same
            // position.
            cs.add(data.get(data.keyAt(i)));
        }

        dataset.addSeries(cs.toXYSeries());
        return dataset;
    }

    private XYMultipleSeriesRenderer buildRenderer(SparseArray<Double> data) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
        r.setColor(Color.BLACK);
        r.setDisplayChartValues(true);
        r.setChartValuesTextAlign(Paint.Align.CENTER);
        r.setChartValuesTextSize((float) (13.5 * context
                .getResources().getDisplayMetrics().density));
        renderer.addSeriesRenderer(r);

        configureRenderer(renderer, data);

        return renderer;
    }

    private double findMaxValue(SparseArray<Double> data) {
        // Starting at 0 means the result is never below zero, even if every value is negative.
        double max = 0;
        for (int i = 0; i != data.size(); i++) {
            double v = data.get(data.keyAt(i));
            if (v > max)
                max = v;
        }
        return max;
    }

    public View getChartView(SparseArray<Double> data) {
        // If chart creation throws, the exception is printed and this empty View is returned
        // instead.
        View chart = new View(context);
        try {
            chart = ChartFactory.getBarChartView(context,
                    buildDataset(data), buildRenderer(data),
                    BarChart.Type.DEFAULT);
            chart.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return chart;
    }

}
