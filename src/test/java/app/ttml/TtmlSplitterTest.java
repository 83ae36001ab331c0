/*
 * Splits a three-paragraph TTML document into 10-second segments with TtmlSplitter and checks
 * several things: each segment's paragraph times, the body's time window, that the source document
 * is unchanged, and that a paragraph crossing a boundary carries into the next segment.
 */
package app.ttml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.mp4parser.muxer.tracks.ttml.TtmlHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TtmlSplitterTest {

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespaces are on so the parsed elements keep the TTML namespace declared on tt.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    // begin-end of every p as written, in milliseconds
    private static List<String> times(Document segment) {
        List<String> times = new ArrayList<>();
        NodeList ps = segment.getElementsByTagName("p");
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            // TtmlHelpers.toTime turns a clock time such as 00:00:08.000 into milliseconds, 8000,
            // so each entry reads like 8000-10000.
            times.add(TtmlHelpers.toTime(p.getAttribute("begin")) + "-" + TtmlHelpers.toTime(p.getAttribute("end")));
        }
        return times;
    }

    @Test
    public void splitsIntoTimedSegments() throws Exception {
        Document ttml = parse("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:00.000\" end=\"00:00:05.000\">one</p>"
                + "<p begin=\"00:00:08.000\" end=\"00:00:12.000\">two</p>"
                + "<p begin=\"00:00:25.000\" end=\"00:00:27.000\">three</p>"
                + "</div></body></tt>");

        // The 10 is the segment length in seconds. Paragraphs at 0-5 s, 8-12 s and 25-27 s fall
        // into the windows 0-10, 10-20 and 20-30, hence three segments.
        List<Document> segments = TtmlSplitter.splitIntoSegments(ttml, 10);

        assertEquals(3, segments.size());
        // A p that crosses a boundary is cut there, and each segment's times start at 0.
        assertEquals(List.of("0-5000", "8000-10000"), times(segments.get(0)));
        // Segment 1 holds the 10-12 s tail of the second p, rebased to 0-2000. Segment 2 holds
        // 25-27 s as 5000-7000.
        assertEquals(List.of("0-2000"), times(segments.get(1)));
        assertEquals(List.of("5000-7000"), times(segments.get(2)));
        Element body = (Element) segments.get(1).getElementsByTagName("body").item(0);
        // The body of a segment records its absolute window, here 10000 to 20000 ms, while its p
        // times stay relative to the segment.
        assertEquals(10000, TtmlHelpers.toTime(body.getAttribute("begin")));
        assertEquals(20000, TtmlHelpers.toTime(body.getAttribute("end")));
        // The source document is left as it was.
        assertEquals(List.of("0-5000", "8000-12000", "25000-27000"), times(ttml));

        // The last p, crossing a boundary, still gets the segment after it.
        segments = TtmlSplitter.splitIntoSegments(parse("<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:08.000\" end=\"00:00:12.000\">two</p></div></body></tt>"), 10);
        // With only the 8-12 s paragraph, the 10-12 s part still yields a second segment.
        assertEquals(2, segments.size());
        assertEquals(List.of("0-2000"), times(segments.get(1)));
    }
}
