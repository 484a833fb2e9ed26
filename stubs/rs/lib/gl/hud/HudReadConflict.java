/* Stand-in for the GL HUD readability check: the y below which the HUD overlaps busy landscape. */
package rs.lib.gl.hud;

public class HudReadConflict {
    private int level = -1;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
