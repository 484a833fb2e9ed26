/* Stand-in for the GL particle effect: keeps its settings; animates and draws nothing. */
package yo.activity;

import rs.lib.mp.display.Container;
import yo.lib.gl.stage.YoStage;

public class ParticleEffect extends Container {
    private final YoStage stage;
    private String symbolName;
    private float minScale;
    private float maxScale;
    private float symbolAlpha;
    private long duration;
    private int count;

    public ParticleEffect(YoStage stage) {
        this.stage = stage;
    }

    public String getSymbolName() { return symbolName; }
    public void setSymbolName(String symbolName) { this.symbolName = symbolName; }
    public float getMinScale() { return minScale; }
    public void setMinScale(float minScale) { this.minScale = minScale; }
    public void setMaxScale(float maxScale) { this.maxScale = maxScale; }
    public void setSymbolAlpha(float symbolAlpha) { this.symbolAlpha = symbolAlpha; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setCount(int count) { this.count = count; }
}
