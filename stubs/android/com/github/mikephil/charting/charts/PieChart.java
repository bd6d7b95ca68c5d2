// Stand-in for MPAndroidChart 3.0's com.github.mikephil.charting.charts.PieChart: draws the slices as plain arcs
// from the top, clockwise, with each entry's label and value when the data set draws values, and reports a tap
// on a slice (or off every slice) to its listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class PieChart extends View
{
    /**
     * Returned for setup but never drawn by this stub, whereas MPAndroidChart draws an enabled
     * legend next to the pie.
     */
    private final Legend objLegend = new Legend();
    private final ViewPortHandler objViewPortHandler = new ViewPortHandler();
    private final Paint pPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rfPie = new RectF();
    private PieData objData;
    private String sNoData = "No chart data available.";
    private CharSequence csCenterText = "";
    private int iHoleColor = Color.WHITE, iCenterTextColor = Color.BLACK;
    private boolean bDrawHole = true, bPercent, bTouch = true;
    private float fHoleRadius = 50;
    private int iSelected = -1;
    private OnChartValueSelectedListener objListener;

    public PieChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Legend getLegend() { return objLegend; }

    public void setNoDataText(String text) { sNoData = text; }

    /**
     * Ignored, so no description text is drawn, unlike MPAndroidChart, which draws it on the
     * chart.
     */
    public void setDescription(Description description) {}

    public void setHoleColor(int color) { iHoleColor = color; }

    public void setDrawHoleEnabled(boolean enabled) { bDrawHole = enabled; }

    public void setCenterText(CharSequence text) { csCenterText = text; }

    public void setUsePercentValues(boolean enabled) { bPercent = enabled; }

    public void setHoleRadius(float percent) { fHoleRadius = percent; }

    public void setCenterTextColor(int color) { iCenterTextColor = color; }

    /**
     * Ignored, so the pie never turns. MPAndroidChart lets the user spin it by dragging when
     * rotation is enabled.
     */
    public void setRotationEnabled(boolean enabled) {}

    public void setTouchEnabled(boolean enabled) { bTouch = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { objListener = listener; }

    public void setData(PieData data)
    {
        objData = data;
        iSelected = -1;
    }

    /** The pie's radius; smaller when labels or values are drawn outside the slices, so they stay in the view. */
    private float radius()
    {
        PieDataSet objSet = objData == null ? null : objData.getDataSet();
        boolean bOutside = objSet != null && objSet.isDrawValuesEnabled() && (objSet.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE
                || objSet.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE);
        return Math.min(getWidth(), getHeight()) / 2f * (bOutside ? 0.6f : 0.8f);
    }

    private float total(List<PieEntry> values)
    {
        float fTotal = 0;
        for (PieEntry e : values) fTotal += e.getValue();
        return fTotal;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float fDensity = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, fRadius = radius();
        pPaint.setTextAlign(Paint.Align.CENTER);
        pPaint.setStyle(Paint.Style.FILL);

        if (objData == null)
        {
            pPaint.setColor(Color.rgb(247, 189, 51));
            pPaint.setTextSize(12 * fDensity);
            canvas.drawText(sNoData, cx, cy, pPaint);
            return;
        }

        PieDataSet objSet = objData.getDataSet();
        List<PieEntry> lValues = objSet.getValues();
        float fTotal = total(lValues), fAngle = 270;
        rfPie.set(cx - fRadius, cy - fRadius, cx + fRadius, cy + fRadius);

        for (int i = 0; i < lValues.size(); i++)
        {
            float fSweep = fTotal == 0 ? 0 : lValues.get(i).getValue() / fTotal * 360;
            pPaint.setColor(objSet.getColor(i));
            canvas.drawArc(rfPie, fAngle + objSet.getSliceSpace() / 2, Math.max(0, fSweep - objSet.getSliceSpace()), true, pPaint);
            fAngle += fSweep;
        }

        float fHole = fRadius * fHoleRadius / 100;
        if (bDrawHole)
        {
            pPaint.setColor(iHoleColor);
            canvas.drawCircle(cx, cy, fHole, pPaint);
        }

        if (objSet.isDrawValuesEnabled())
        {
            float fInside = (fRadius + (bDrawHole ? fHole : 0)) / 2, fOutside = fRadius * 1.2f;
            float fLabel = objSet.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE ? fOutside : fInside;
            float fText = objSet.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE ? fOutside : fInside;
            pPaint.setTextSize(objSet.getValueTextSize() * fDensity);
            fAngle = 270;
            for (int i = 0; i < lValues.size(); i++)
            {
                PieEntry objEntry = lValues.get(i);
                float fValue = objEntry.getValue(), fSweep = fTotal == 0 ? 0 : fValue / fTotal * 360;
                double dMiddle = Math.toRadians(fAngle + fSweep / 2);
                float fCos = (float) Math.cos(dMiddle), fSin = (float) Math.sin(dMiddle);
                if (bPercent) fValue = fTotal == 0 ? 0 : fValue / fTotal * 100;
                String sText = objSet.getValueFormatter() == null ? String.valueOf(fValue)
                        : objSet.getValueFormatter().getFormattedValue(fValue, objEntry, 0, objViewPortHandler);
                String sLabel = objEntry.getLabel() == null ? "" : objEntry.getLabel();
                // A label and value at the same spot stand as two lines, the label above.
                float fShift = fLabel == fText && !sLabel.isEmpty() ? pPaint.getFontSpacing() / 2 : 0;

                if (Math.max(fLabel, fText) == fOutside)
                {
                    pPaint.setColor(objSet.getValueLineColor());
                    canvas.drawLine(cx + fRadius * fCos, cy + fRadius * fSin, cx + fRadius * 1.1f * fCos, cy + fRadius * 1.1f * fSin, pPaint);
                }
                pPaint.setColor(objSet.getValueTextColor());
                // Text outside the pie runs away from it on the left and right.
                Paint.Align aOutside = fCos > 0.1f ? Paint.Align.LEFT : fCos < -0.1f ? Paint.Align.RIGHT : Paint.Align.CENTER;
                pPaint.setTextAlign(fLabel == fOutside ? aOutside : Paint.Align.CENTER);
                canvas.drawText(sLabel, cx + fLabel * fCos, cy + fLabel * fSin - fShift, pPaint);
                pPaint.setTextAlign(fText == fOutside ? aOutside : Paint.Align.CENTER);
                canvas.drawText(sText, cx + fText * fCos, cy + fText * fSin + fShift, pPaint);
                fAngle += fSweep;
            }
        }

        pPaint.setTextAlign(Paint.Align.CENTER);
        String[] sLines = csCenterText.toString().split("\n");
        pPaint.setColor(iCenterTextColor);
        pPaint.setTextSize(12 * fDensity);
        for (int i = 0; i < sLines.length; i++)
            canvas.drawText(sLines[i], cx, cy + (i - (sLines.length - 1) / 2f) * pPaint.getFontSpacing(), pPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!bTouch) return false;
        // Any ACTION_UP counts as a tap, even one that ends a drag, whereas MPAndroidChart selects
        // a slice only on a single tap.
        if (event.getAction() != MotionEvent.ACTION_UP || objData == null) return true;

        PieDataSet objSet = objData.getDataSet();
        List<PieEntry> lValues = objSet.getValues();
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        int iIndex = -1;

        if (objSet.isHighlightEnabled() && Math.hypot(dx, dy) <= radius())
        {
            float fTouch = (float) ((Math.toDegrees(Math.atan2(dy, dx)) - 270 + 720) % 360), fTotal = total(lValues), fEnd = 0;
            for (int i = 0; i < lValues.size() && iIndex < 0; i++)
            {
                fEnd += fTotal == 0 ? 0 : lValues.get(i).getValue() / fTotal * 360;
                if (fTouch < fEnd) iIndex = i;
            }
        }

        if (iIndex < 0 || iIndex == iSelected)
        {
            iSelected = -1;
            if (objListener != null) objListener.onNothingSelected();
        }
        else
        {
            iSelected = iIndex;
            if (objListener != null) objListener.onValueSelected(lValues.get(iIndex), new Highlight(iIndex, 0));
        }
        invalidate();
        return true;
    }
}
