/*
 * Uploads a small red PNG as a blob and checks the reported progress and the bytes the server
 * holds. It then loads the image back through Picasso from the blob's content-provider URI and
 * fetches it again by its MD5 hash. Upload records each progress value, fails the test on a
 * permanent failure and declines every retry.
 */
package obverix.omlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.api.OmletApi;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.model.OmletModel;
import standin.server.Blobs;

/** L6: a blob uploaded with progress, loaded by Picasso through the content provider and got by hash. */
public class BlobsTest extends StandinTestBase {
    @Test
    public void uploadThenLoadThroughTheProviderAndGetByHash() throws Exception {
        OmletApi api = connect();
        OobTest.signIn(api, "omlet", "player1");
        Context ctx = RuntimeEnvironment.getApplication();
        // A 6 by 4 bitmap filled with red is written as PNG; the bytes read back from the file are
        // what the server copy and the hash must match.
        Bitmap red = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(ctx.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());

        Upload upload = new Upload();
        BlobUploadListener.BlobUploadRecord record = api.blobs().uploadBlobWithProgress(file, upload, "image/png", null);
        // The last reported progress must be exactly 1.
        assertEquals(1f, upload.progress.get(upload.progress.size() - 1), 0);
        assertArrayEquals(bytes, Blobs.get(record.blobLinkString).bytes);

        Bitmap[] loaded = new Bitmap[1];
        // Picasso's blocking get() refuses to run on the main thread, so it runs on its own thread
        // and the test polls until that thread ends.
        Thread picasso = new Thread(() -> {
            try {
                loaded[0] = Picasso.with(ctx).load(OmletModel.Blobs.uriForBlobLink(ctx, record.blobLinkString)).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        picasso.start();
        waitFor("Picasso's bitmap", () -> !picasso.isAlive());
        // The decoded bitmap must keep the width of 6 and a red pixel at (2, 2).
        assertEquals(6, loaded[0].getWidth());
        assertEquals(Color.RED, loaded[0].getPixel(2, 2));

        // The MD5 digest of the file bytes is the hash the blob is fetched by.
        byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
        File got = api.blobs().getBlobForHash(hash, true, null);
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
    }

    /** An upload that must not fail; keeps the progress it reports. */
    static final class Upload implements BlobUploadListener {
        /**
         * CopyOnWriteArrayList lets progress be added from the reporting thread while the test
         * reads it.
         */
        final List<Float> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onPartUploaded(float p) {
            progress.add(p);
        }

        @Override
        public void onPermanentFailure(LongdanException e) {
            throw new AssertionError(e);
        }

        @Override
        public boolean onRetryableError(LongdanNetworkException e) {
            // Returning false declines the retry, so a network error ends the upload.
            return false;
        }
    }
}
