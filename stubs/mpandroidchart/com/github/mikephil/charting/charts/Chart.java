// Stand-in for MPAndroidChart's Chart (3.0.0-beta1 API): keeps the data, legend and description it is
// given and draws a plain placeholder (the description, then each entry's value as its data set's
// ValueFormatter writes it, one row per data set). Saves itself as a PNG.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The drawing here only writes the description and then each entry's formatted value, one row per
 * data set, and ignores the legend and axes, unlike MPAndroidChart, which draws the actual chart
 * with its legend and axes.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T data;
    protected final Legend legend = new Legend();
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected String description = "";
    /** In dp. */
    protected float descriptionTextSize = 8f;
    protected int descriptionColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** True when there is no data or it has no entry. */
    public boolean isEmpty() {
        return data == null || data.getEntryCount() == 0;
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionTextSize(float size) {
        this.descriptionTextSize = size;
    }

    public void setDescriptionColor(int color) {
        this.descriptionColor = color;
    }

    /** No animation here: only redraws. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * Writes the chart as it is drawn to &lt;external storage&gt;&lt;pathOnSD&gt;/&lt;title&gt;.png. The folder
     * must exist. Says whether the file was written.
     */
    public boolean saveToPath(String title, String pathOnSD) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        String path = Environment.getExternalStorageDirectory().getPath() + pathOnSD + "/" + title + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float margin = 8 * density;
        float y = margin;

        paint.setColor(descriptionColor);
        paint.setTextSize(descriptionTextSize * density);
        y += paint.getTextSize();
        canvas.drawText(description == null ? "" : description, margin, y, paint);

        // When there is no data, only the description is drawn; MPAndroidChart instead draws its
        // no-data text when the data is null.
        if (isEmpty()) {
            return;
        }
        paint.setTextSize(data.getValueTextSize() * density);
        float width = getWidth() - 2 * margin;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet<? extends Entry> set = data.getDataSetByIndex(i);
            ValueFormatter formatter = set.getValueFormatter();
            y += paint.getTextSize() + margin;
            int count = set.getEntryCount();
            for (int j = 0; j < count; j++) {
                Entry entry = set.getEntryForIndex(j);
                String text = formatter != null
                        ? formatter.getFormattedValue(entry.getY(), entry, i, viewPortHandler)
                        : String.valueOf(entry.getY());
                paint.setColor(set.getColor(j));
                canvas.drawText(text, margin + width * j / count, y, paint);
            }
        }
    }
}
