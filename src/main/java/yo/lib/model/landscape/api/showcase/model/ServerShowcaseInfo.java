package yo.lib.model.landscape.api.showcase.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The showcase of the landscape server (Gson model): its groups of landscapes and the time of its
 * version. The version request answers with the version fields only.
 */
public class ServerShowcaseInfo {
    public String versionTimestamp;
    public int totalGroupCount;
    public List<ShowcaseGroupInfo> groups = new ArrayList<>();

    /**
     * Built anew on each call. A later group with a repeated id replaces the earlier one.
     */
    public Map<Long, ShowcaseGroupInfo> groupMap() {
        Map<Long, ShowcaseGroupInfo> map = new HashMap<>();
        for (ShowcaseGroupInfo group : groups) map.put(group.id, group);
        return map;
    }
}
