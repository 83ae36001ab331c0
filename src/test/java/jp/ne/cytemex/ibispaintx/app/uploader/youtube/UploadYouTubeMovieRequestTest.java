/*
 * Checks UploadYouTubeMovieRequest without reaching the service: createVideoResource is called
 * through reflection to inspect the Video the insert would send, and fields are read through
 * reflection after startUpload to check the failure path. The request helper sets title,
 * description, keywords, art URL and movie path in the same way for every case, so each test
 * varies only those three texts.
 */
package jp.ne.cytemex.ibispaintx.app.uploader.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upload as the engine drives it: it makes the request with its own address, sets the movie's
 * fields and starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadYouTubeMovieRequestTest {
    /**
     * The art URL opens every description, so the expected descriptions are built from it.
     */
    private static final String ART_URL = "http://127.0.0.1:8080/art.jsp?id=1";

    private static UploadYouTubeMovieRequest request(String title, String description, String keywords) {
        UploadYouTubeMovieRequest request = new UploadYouTubeMovieRequest(1);
        request.setUploadMovieTitle(title);
        request.setUploadMovieDescription(description);
        request.setUploadMovieKeywords(keywords);
        request.setUploadArtUrl(ART_URL);
        // Only the path is stored; the movie file need not exist for these checks.
        request.setUploadMovieFilePath(new File("movie.mp4").getAbsolutePath());
        return request;
    }

    /** The resource uploadFile sends with the insert request (it can't reach YouTube from a test). */
    private static Video videoResource(UploadYouTubeMovieRequest request) throws Exception {
        Method create = UploadYouTubeMovieRequest.class.getDeclaredMethod("createVideoResource", String.class);
        create.setAccessible(true);
        // The category id 22 is passed in and must come back unchanged in the snippet.
        return (Video) create.invoke(request, "22");
    }

    @Test
    public void videoResourceIsBuiltAsTheCodeSays() throws Exception {
        // Forty characters of three UTF-8 bytes each make 120 bytes; the title is cut to 33
        // characters, 99 bytes, the most that fit in 100.
        String title = "\u3042".repeat(40);
        String description = "d".repeat(1300);
        String longKeyword = "k".repeat(484);
        // Commas split the keywords, spaces are trimmed and the empty entry is dropped; the
        // 484-character keyword does not fit with cat and dog, and x after it is dropped as well.
        Video video = videoResource(request(title, description, " cat, ,dog ," + longKeyword + ",x"));
        assertEquals(title.substring(0, 33), video.getSnippet().getTitle());
        assertTrue(video.getSnippet().getTitle().getBytes(StandardCharsets.UTF_8).length <= 100);
        // The description is the art URL, a newline and the text, cut to 1250 characters.
        assertEquals((ART_URL + "\n" + description).substring(0, 1250), video.getSnippet().getDescription());
        // Keywords past the 500-character budget are dropped; the service name is always added.
        assertEquals(Arrays.asList("cat", "dog", ApplicationUtil.getYoutubeServiceName()), video.getSnippet().getTags());
        assertEquals("22", video.getSnippet().getCategoryId());
        // Every upload is made public and embeddable.
        assertEquals("public", video.getStatus().getPrivacyStatus());
        assertEquals(Boolean.TRUE, video.getStatus().getEmbeddable());

        // A null description leaves just the art URL, with no newline, and null keywords leave
        // only the service name as a tag.
        Video plain = videoResource(request("Cat", null, null));
        assertEquals(ART_URL, plain.getSnippet().getDescription());
        assertEquals(Arrays.asList(ApplicationUtil.getYoutubeServiceName()), plain.getSnippet().getTags());
    }

    @Test
    public void uploadWithoutStoredAuthorizationFailsBeforeItStarts() throws Exception {
        UploadYouTubeMovieRequest request = request("Cat", "", "");
        request.startUpload();
        // The failure is posted to the main looper, so it is idled before the error message is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The engine stand-in holds no linked channel: the failure is reported without a start,
        // and the upload thread never runs.
        Field errorMessage = UploadYouTubeMovieRequest.class.getDeclaredField("errorMessage");
        errorMessage.setAccessible(true);
        assertEquals("Authentication data of Google account is invalid.", errorMessage.get(request));
        Field uploadThread = UploadYouTubeMovieRequest.class.getDeclaredField("uploadThread");
        uploadThread.setAccessible(true);
        // A null uploadThread shows the upload stopped before creating its thread.
        assertNull(uploadThread.get(request));
    }
}
