/*
 * Groups the Omlet sub-APIs behind one accessor per area.
 */
package obverix.omlib.api;

public interface OmletApi {
    OmletAuthApi auth();

    OmletIdentityApi identity();

    OmletFeedApi feeds();

    OmletMessagingApi messaging();

    OmletBlobApi blobs();

    OmletOobApi oob();
}
