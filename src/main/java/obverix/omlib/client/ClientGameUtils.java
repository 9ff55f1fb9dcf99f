package obverix.omlib.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.jobs.ControlMessageJobHandler;

/**
 * Thin wrapper over the server protocol: each method builds one LDProtocols request from its
 * arguments and sends it through the client's message client. The exception is event reporting,
 * which is queued as a job instead of being sent directly.
 */
public class ClientGameUtils {

    private final LongdanClient longdanClient;

    public ClientGameUtils(LongdanClient client) {
        this.longdanClient = client;
    }


    /**
    Post a video to the feed

    @param Title Title of the video
    @param Description Description of the video
    @param BlobLinkString Blob link string of the video
    @param ThumbnailBlobLinkString Blob link string of the thumbnail
    @param PrimaryTag Primary tag of this post
    @param SecondaryTags Secondary tag/s
    @param Width Width of video
    @param Height Height of video
    @param Duration Duration of the video
    @param ReportMeta Map used to communicate extra information about the post

    @return LDAddPostResponse returned by the server
    */
    public LDProtocols.LDAddPostResponse  postVideo(String Title, String Description,
                                                    String BlobLinkString, String ThumbnailBlobLinkString,
                                                    LDProtocols.LDPostTag PrimaryTag, List<LDProtocols.LDPostTag>SecondaryTags,
                                                    int Width, int Height, double Duration, HashMap<String,String>ReportMeta) throws LongdanException {

        LDProtocols.LDPostVideoRequest postVideoRequest = new LDProtocols.LDPostVideoRequest();
        postVideoRequest.Title = Title;
        postVideoRequest.Description = Description;
        postVideoRequest.BlobLinkString = BlobLinkString;
        postVideoRequest.ThumbnailBlobLinkString = ThumbnailBlobLinkString;
        postVideoRequest.PrimaryTag = PrimaryTag;
        // The caller's list is assigned by reference, not copied, so the request holds the same
        // list object the caller passed in.
        postVideoRequest.SecondaryTags = SecondaryTags;
        postVideoRequest.Width = Width;
        postVideoRequest.Height = Height;
        postVideoRequest.Duration = Duration;
        // ReportMeta is likewise stored as the caller's map, not a copy.
        postVideoRequest.ReportMeta = ReportMeta;

        // callSynchronous returns the reply as the given response class, and any LongdanException
        // reaches the caller unwrapped, unlike the NetworkException wrapping in
        // ClientIdentityUtils.
        return longdanClient.msgClient().callSynchronous(
                postVideoRequest, LDProtocols.LDAddPostResponse.class);
    }

    /**
     * Post a message to the feed
     *
     * @param Title Title of the post
     * @param Message Message that needs to be posted
     * @param PrimaryTag Primary Tag you want your post to be categorized by
     * @param SecondaryTags Secondary tags you want your post to be categorized by.
     *
     * @return LDAddPostResponse returned by the server
     */
    public LDProtocols.LDAddPostResponse postMessage(String Title, String Message,
                                                     LDProtocols.LDPostTag PrimaryTag, List<LDProtocols.LDPostTag>SecondaryTags ) throws LongdanException {
        // Same request shape as the video and screenshot posts, minus any blob links or
        // dimensions, so no upload has to happen first.
        LDProtocols.LDPostMessageRequest addPostRequest =  new LDProtocols.LDPostMessageRequest();
        addPostRequest.Title = Title;
        addPostRequest.Message = Message;
        addPostRequest.PrimaryTag = PrimaryTag;
        addPostRequest.SecondaryTags = SecondaryTags;

        return longdanClient.msgClient().callSynchronous(
                addPostRequest, LDProtocols.LDAddPostResponse.class);
    }

    /**
     * Same as postVideo but without Duration. The thumbnail field on this request is
     * ThumbnailLinkString, not ThumbnailBlobLinkString.
     */
    public LDProtocols.LDAddPostResponse  postScreenshot (String Title, String Description,
                                                          String BlobLinkString,String ThumbnailLinkString,
                                                          LDProtocols.LDPostTag PrimaryTag, List<LDProtocols.LDPostTag>SecondaryTags,
                                                          int Width, int Height, HashMap<String,String>ReportMeta) throws LongdanException {

        LDProtocols.LDPostScreenShotRequest postScreenShotRequest = new LDProtocols.LDPostScreenShotRequest();
        postScreenShotRequest.Title = Title;
        postScreenShotRequest.ThumbnailLinkString = ThumbnailLinkString;
        postScreenShotRequest.BlobLinkString = BlobLinkString;
        postScreenShotRequest.Description = Description;
        postScreenShotRequest.PrimaryTag = PrimaryTag;
        postScreenShotRequest.SecondaryTags = SecondaryTags;
        postScreenShotRequest.Width = Width;
        postScreenShotRequest.Height = Height;
        postScreenShotRequest.ReportMeta = ReportMeta;

        return longdanClient.msgClient().callSynchronous(postScreenShotRequest, LDProtocols.LDAddPostResponse.class);
    }

    /**
     * One request type serves both values of Like. The flag is sent exactly as given.
     */
    public LDProtocols.LDSimpleResponse likePost(LDProtocols.LDPostId PostId, boolean Like) throws LongdanException {

        LDProtocols.LDLikePostRequest likePostRequest = new LDProtocols.LDLikePostRequest();
        likePostRequest.Like = Like;
        likePostRequest.PostId = PostId;
        return longdanClient.msgClient().callSynchronous(likePostRequest,
                LDProtocols.LDSimpleResponse.class);
    }

    /**
     * Only the post id is sent. Nothing here prevents repeated calls for the same post from each
     * sending a request.
     */
    public LDProtocols.LDSimpleResponse addView (LDProtocols.LDPostId PostId) throws LongdanException {
        LDProtocols.LDAddViewRequest addViewRequest = new LDProtocols.LDAddViewRequest();
        addViewRequest.PostId = PostId;
        return longdanClient.msgClient().callSynchronous(addViewRequest,
                LDProtocols.LDSimpleResponse.class);
    }

    /**
     * One request type serves both values of Follow, and the flag is sent as given.
     */
    public LDProtocols.LDSimpleResponse followUser (String AccountToFollow, boolean Follow) throws LongdanException{
        LDProtocols.LDFollowUserRequest followUserRequest = new LDProtocols.LDFollowUserRequest();
        followUserRequest.AccountToFollow = AccountToFollow;
        followUserRequest.Follow = Follow;
        return longdanClient.msgClient().callSynchronous(followUserRequest,
                LDProtocols.LDSimpleResponse.class);
    }

    /**
     Get the wall for user specified in parameter.

     @param Account The account you wish to get the wall for.
     @param ContinuationKey Will get posts after this key
     @param PostsToGet Number of posts to get

     @return LDWallResponse object.
    */

    public LDProtocols.LDWallResponse getUserWall(String Account, byte[] ContinuationKey, int PostsToGet) throws LongdanException {
        LDProtocols.LDGetUserWallRequest ldGetUserWallRequest = new LDProtocols.LDGetUserWallRequest();
        ldGetUserWallRequest.Account = Account;
        ldGetUserWallRequest.ContinuationKey = ContinuationKey;
        // PostsToGet is not range-checked here; zero or negative values go to the server
        // unchanged.
        ldGetUserWallRequest.PostsToGet = PostsToGet;
        return longdanClient.msgClient().callSynchronous(ldGetUserWallRequest,
                LDProtocols.LDWallResponse.class);
    }

    /**
     Get the wall for game tag.

     @param GameTag GameTag you wish to get the wall for.
     @param SecondTag Optional second tag, used when you want results from both game tag as well as second tag
     @param ContinuationKey You can get posts after this key
     @param PostsToGet Number of posts to get
     @return LDWallResponse object.
    */
    public LDProtocols.LDWallResponse getGameWall(String GameTag, LDProtocols.LDPostTag SecondTag, byte[] ContinuationKey, int PostsToGet) throws LongdanException {
        LDProtocols.LDGetGameWallRequest getGameWallRequest = new LDProtocols.LDGetGameWallRequest();
        getGameWallRequest.GameTag = GameTag;
        getGameWallRequest.SecondTag = SecondTag;
        // ContinuationKey and SecondTag are passed through as given, including null.
        getGameWallRequest.ContinuationKey = ContinuationKey;
        getGameWallRequest.PostsToGet = PostsToGet;
        return longdanClient.msgClient().callSynchronous(getGameWallRequest,
                LDProtocols.LDWallResponse.class);
    }

    /**
     Get walls for accounts current user follows.

     @param ContinuationKey You can get posts after this key
     @return LDWallsResponse object.
    */
    public LDProtocols.LDWallsResponse getFollowingWalls (byte[] ContinuationKey) throws LongdanException {
        LDProtocols.LDGetFollowingWallRequest  getFollowingWallRequest = new LDProtocols.LDGetFollowingWallRequest();
        getFollowingWallRequest.ContinuationKey = ContinuationKey;
        return longdanClient.msgClient().callSynchronous(getFollowingWallRequest,
                LDProtocols.LDWallsResponse.class);
    }

    /**
     Get the Post object.

     @param PostId Fully qualified post id
     @return LDGetPostResponse object.
    */

    public  LDProtocols.LDGetPostResponse getPost(LDProtocols.LDPostId PostId) throws LongdanException {
        LDProtocols.LDGetPostRequest getPostRequest = new LDProtocols.LDGetPostRequest();
        getPostRequest.PostId = PostId;
        return longdanClient.msgClient().callSynchronous(getPostRequest,
                LDProtocols.LDGetPostResponse.class);

    }

    /**
     @param Account Account record you want to get followed accounts for (Accounts you follow).
     @param ContinuationKey Will get items after this key
     @param NumToGet Max number of items to return
     @return see LDGetAccountsFollowedResponse definition
    */
    public LDProtocols.LDGetAccountsFollowedResponse getAccountsFolowed(String Account, byte[] ContinuationKey, int NumToGet) throws LongdanException {
        LDProtocols.LDGetAccountsFollowedRequest    getAccountsFollowedRequest = new LDProtocols.LDGetAccountsFollowedRequest();
        getAccountsFollowedRequest.Account = Account;
        getAccountsFollowedRequest.ContinuationKey = ContinuationKey;
        // NumToGet is forwarded without any bounds check.
        getAccountsFollowedRequest.NumToGet = NumToGet;

        return longdanClient.msgClient().callSynchronous(getAccountsFollowedRequest,
                LDProtocols.LDGetAccountsFollowedResponse.class);
    }

    public LDProtocols.LDGetDownloadTicketResponse getDownloadTicket(boolean myAccount, String BlobLinkString) throws LongdanException {
        LDProtocols.LDGetDownloadTicketRequest      getDownloadTicketRequest   = new LDProtocols.LDGetDownloadTicketRequest();
        getDownloadTicketRequest.BlobLinkString = BlobLinkString;
        return longdanClient.msgClient().callSynchronous(getDownloadTicketRequest,
                LDProtocols.LDGetDownloadTicketResponse.class);
    }

    /**
     * The request carries no fields; the reply depends only on the server.
     */
    public LDProtocols.LDGetStandardPostTagsResponse getStandardPostTags() throws LongdanException {
        LDProtocols.LDGetStandardPostTagsRequest    getStandardPostTagsRequest = new LDProtocols.LDGetStandardPostTagsRequest();
        return longdanClient.msgClient().callSynchronous(getStandardPostTagsRequest,
                LDProtocols.LDGetStandardPostTagsResponse.class);
    }

    /**
     * Fire-and-forget report of one event. It neither blocks nor throws, because the actual send
     * happens later in a scheduled job.
     */
    public void singleEventReportRequest(String eventName ) {

            List<LDProtocols.LDClientEvent> events = new ArrayList<LDProtocols.LDClientEvent>();
            LDProtocols.LDClientEvent event = new LDProtocols.LDClientEvent();
            event.Key = eventName;
            // currentTimeMillis counts milliseconds since the Unix epoch in UTC, so the device's
            // time zone does not affect this value.
            event.UtcTimestamp = System.currentTimeMillis();

            // A one-element list, because the report request always carries a list of events.
            events.add(event);
            eventReportRequest(events);

    }

    /**
     * Queues the report on the durable job processor instead of calling the server, so callers
     * never wait on the network or see its errors.
     */
    private void eventReportRequest( List<LDProtocols.LDClientEvent>events) {
        LDProtocols.LDEventReportRequest eventReportRequest = new LDProtocols.LDEventReportRequest();
        eventReportRequest.Events = events;
        // The request is fully built before the job is created; the job carries it as is.
        ControlMessageJobHandler messageJobHandler = new ControlMessageJobHandler(eventReportRequest);
        longdanClient.getDurableJobProcessor().scheduleJob(messageJobHandler);
    }
}
