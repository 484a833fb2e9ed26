package yo.lib.skyeraser.colorkill;

import android.graphics.Color;

import java.util.Arrays;

import app.log.Logger;

/**
 * Вычисляет диапазон HSV вокруг цвета пиксела, заданного через
 * {@link #setPixel(int)}.
 * Границы диапазона можно получить через
 * {@link #getMinHsv()} и {@link #getMaxHsv()}.
 */
public class HsvRange {
    private final float tolerance;

    private float[] minHsv;
    private float[] maxHsv;

    /**
     * The tolerance is stored as a fraction, so 10 percent becomes 0.1.
     */
    public HsvRange(int tolerancePercents) {
        tolerance = tolerancePercents / 100.0f;
    }

    private void computeRange(int pixel) {
        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        final float h = hsv[0];
        final float s = hsv[1];
        final float v = hsv[2];

        Logger.log("pixel h=" + h + ", s=" + s + ", v=" + v);

        float hTol = 20.0f;
        float sTol = 0.2f;
        float vTol = 0.15f;

        double sComparedToHalf = s - 0.3;
        double sComparedToPureColor = s - 0.2;

        // For low saturation (s < 0.2) the hue tolerance doubles to 40 and the saturation
        // tolerance narrows to 0.05. For s = 0.1 the saturation range is 0.05..0.15.
        hTol = sComparedToPureColor < 0 ? hTol * 2 : hTol;
        sTol = sComparedToPureColor < 0 ? 0.05f : sTol;

        // Диапазон насыщенности
        float minS = Float.NaN;
        float maxS = Float.NaN;

        // Почти серый цвет: оттенок не важен, насыщенность от нуля
        if (s < 0.06) {
            // A hue tolerance of 360 spans the whole hue circle after clamping, so any hue
            // matches. Saturation then ranges from 0 to s + 0.06.
            hTol = 180.0f * 2;
            sTol = 0.06f;
            minS = 0.0f;
        }

        // Вычисляем диапазон для оттенка.
        float minH = (float) Math.max(0.0, h - hTol);
        float maxH = (float) Math.min(360.0, h + hTol);

        if (Float.isNaN(minS)) {
            minS = s - sTol;
        }
        if (Float.isNaN(maxS)) {
            maxS = s + sTol;
        }

        minS = (float) Math.max(0, minS);
        maxS = (float) Math.min(1, maxS);

        // Диапазон яркости
        float minV = v - vTol;
        float maxV = v + vTol;

        minHsv = new float[3];
        minHsv[0] = (float) Math.max(0, minH);
        minHsv[1] = (float) Math.max(0, minS);
        minHsv[2] = (float) Math.max(0, minV);

        maxHsv = new float[3];
        maxHsv[0] = (float) Math.min(360, maxH);
        maxHsv[1] = (float) Math.min(1, maxS);
        maxHsv[2] = (float) Math.min(1, maxV);

        Logger.log("myMinHsv=" + Arrays.toString(minHsv));
        Logger.log("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    /**
     * @return верхняя граница диапазона в HSV или null, если еще не вызывался {@link #setPixel(int)}.
     */
    public float[] getMaxHsv() {
        return maxHsv;
    }

    /**
     * @return нижняя граница диапазона в HSV или null, если еще не вызывался {@link #setPixel(int)}.
     */
    public float[] getMinHsv() {
        return minHsv;
    }

    /**
     * Вызов данного метода приводит к пересчету допустимого диапазона.
     *
     * @param pixel пиксел, вокруг цвета которого будет посчитан диапазон.
     */
    public void setPixel(int pixel) {
        computeRange(pixel);
    }
}
