// Stand-in for the backend's game services (plain stand-in): the standard post tags with the maximum
// video length, and event reports, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obverix.longdan.LDProtocols.LDClientEvent;
import obverix.longdan.LDProtocols.LDEventReportRequest;
import obverix.longdan.LDProtocols.LDGetStandardPostTagsRequest;
import obverix.longdan.LDProtocols.LDGetStandardPostTagsResponse;
import obverix.longdan.LDProtocols.LDPostTag;
import obverix.longdan.LDProtocols.LDPostTagWithLocalization;

public final class Games {
    /** The standard tags offered for posts, with their shown names. */
    static final String[][] TAGS = {{"funny", "Funny"}, {"epic", "Epic"}, {"tutorial", "Tutorial"}, {"fail", "Fail"}};
    /** The longest video a post may have, in minutes. */
    public static final double MAX_VIDEO_MINUTES = 5;
    /** Every event reported, in arrival order. */
    public static final List<LDClientEvent> EVENTS = new CopyOnWriteArrayList<>();

    private Games() {}

    static void install() {
        StandinServer.onReset(EVENTS::clear);
        on(LDGetStandardPostTagsRequest.class, (s, q) -> {
            LDGetStandardPostTagsResponse r = new LDGetStandardPostTagsResponse();
            r.PostTags = new ArrayList<>();
            for (String[] tag : TAGS) {
                LDPostTagWithLocalization t = new LDPostTagWithLocalization();
                t.PostTag = new LDPostTag();
                t.PostTag.TagType = LDPostTag.PostTagTypeValues.VALUE_String;
                t.PostTag.Tag = tag[0];
                t.Localization = tag[1];
                r.PostTags.add(t);
            }
            r.MaxVideoLength = MAX_VIDEO_MINUTES;
            return r;
        });
        on(LDEventReportRequest.class, (s, q) -> {
            if (q.Events != null) {
                EVENTS.addAll(q.Events);
            }
            return null;
        });
    }
}
