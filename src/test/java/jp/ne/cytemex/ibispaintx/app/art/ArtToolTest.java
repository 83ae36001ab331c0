package jp.ne.cytemex.ibispaintx.app.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/** The application's ArtTool, with the engine stand-in's plain answers. */
@RunWith(RobolectricTestRunner.class)
public class ArtToolTest {

    @Test
    public void importAndPathsHandleTheEnginesPlainAnswers() throws Exception {
        ArtTool tool = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool();
        // An empty path is refused before the engine is asked.
        assertEquals("Glape_Error_General_Invalid_Parameter", tool.importIpvFile("", "dir").errorMessage);
        // No result data from the engine is a failed import, not an empty one.
        ArtTool.ImportResult result = tool.importIpvFile("/art.ipv", "dir");
        assertEquals("Failed to get the result data.", result.errorMessage);
        assertNull(result.info);
        assertFalse(result.isAvailable);

        assertNull(ArtTool.getArtListModeOrNull("/"));
    }
}
