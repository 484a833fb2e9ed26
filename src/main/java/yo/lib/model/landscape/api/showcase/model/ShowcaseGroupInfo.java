package yo.lib.model.landscape.api.showcase.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the showcase (Gson model).
 */
public class ShowcaseGroupInfo {
    /**
     * Also the groupId of its stored GroupEntity.
     */
    public long id;
    public List<ShowcaseLandscapeInfo> landscapes = new ArrayList<>();
}
