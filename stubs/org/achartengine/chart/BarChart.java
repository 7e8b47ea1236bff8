// Stands in for AChartEngine's org.achartengine.chart.BarChart: draws the title, grid, axes,
// x text labels, one bar per point of each series and the values over the bars, in the visible
// x and y ranges of the renderer.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Locale;
import java.util.Map;

public class BarChart {
    public enum Type {
        DEFAULT, STACKED
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.type = type;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** Moves the visible x range by a drag of dxPixels, kept inside the pan limits. */
    public boolean pan(float dxPixels, int width) {
        double min = renderer.getXAxisMin(), max = renderer.getXAxisMax();
        if (!renderer.isPanXEnabled() || width <= 0 || max <= min) return false;
        double shift = dxPixels * (max - min) / width;
        double[] limits = renderer.getPanLimits();
        if (limits != null) {
            shift = Math.max(shift, limits[0] - min);
            shift = Math.min(shift, limits[1] - max);
        }
        if (shift == 0) return false;
        renderer.setXAxisMin(min + shift);
        renderer.setXAxisMax(max + shift);
        return true;
    }

    public void draw(Canvas canvas, int width, int height) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] m = renderer.getMargins();
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, width, m[0], paint);
        canvas.drawRect(0, 0, m[1], height, paint);
        canvas.drawRect(0, height - m[2], width, height, paint);
        canvas.drawRect(width - m[3], 0, width, height, paint);

        float titleSize = renderer.getChartTitleTextSize();
        float labelSize = renderer.getLabelsTextSize();
        float left = m[1];
        float right = width - m[3];
        float top = m[0] + (renderer.getChartTitle().isEmpty() ? 0 : titleSize * 1.5f);
        float bottom = height - m[2] - labelSize * 1.5f;
        if (right <= left || bottom <= top) return;

        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        if (xMax <= xMin) xMax = xMin + 1;
        if (yMax <= yMin) yMax = yMin + 1;
        double xScale = (right - left) / (xMax - xMin);
        double yScale = (bottom - top) / (yMax - yMin);

        if (!renderer.getChartTitle().isEmpty()) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextSize(titleSize);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(renderer.getChartTitle(), width / 2f, m[0] + titleSize, paint);
        }
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            for (int i = 1; i <= 4; i++) {
                float y = bottom - (bottom - top) * i / 4f;
                canvas.drawLine(left, y, right, y, paint);
            }
            for (double x = Math.ceil(xMin); x <= xMax; x++) {
                float px = (float) (left + (x - xMin) * xScale);
                canvas.drawLine(px, top, px, bottom, paint);
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getLabelsColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(left, top, left, bottom, paint);
        }

        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(renderer.getXLabelsColor());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x < xMin || x > xMax) continue;
            canvas.drawText(label.getValue(), (float) (left + (x - xMin) * xScale), bottom + labelSize * 1.2f, paint);
        }

        int seriesCount = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        if (seriesCount == 0) return;
        double slot = 1.0 / (1 + renderer.getBarSpacing());
        float barWidth = (float) (xScale * slot / (type == Type.STACKED ? 1 : seriesCount));
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer r = renderer.getSeriesRendererAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i), y = series.getY(i);
                if (x < xMin - 1 || x > xMax + 1) continue;
                float center = (float) (left + (x - xMin) * xScale);
                if (type != Type.STACKED) {
                    center += (s - (seriesCount - 1) / 2f) * barWidth;
                }
                float barTop = (float) (bottom - (Math.max(y, yMin) - yMin) * yScale);
                paint.setColor(r.getColor());
                canvas.drawRect(center - barWidth / 2, barTop, center + barWidth / 2, bottom, paint);
                if (r.isDisplayChartValues()) {
                    paint.setTextSize(r.getChartValuesTextSize());
                    paint.setTextAlign(r.getChartValuesTextAlign());
                    canvas.drawText(String.format(Locale.US, "%s", y), center, Math.max(barTop - 4, top + r.getChartValuesTextSize()), paint);
                }
            }
        }
        canvas.restore();
    }
}
