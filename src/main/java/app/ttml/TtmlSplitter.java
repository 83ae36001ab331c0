/*
 * Cuts a TTML document into consecutive windows of timeUnitSeconds each, one output document per
 * window. Each pass deep-clones the original, keeps the p elements that fall in the window, clips
 * those crossing a window edge, and shifts the kept times so they count from the window start.
 * Passes repeat while some p ends after or starts at or after the current window end.
 * offsetAttribute does every time shift, and trimTextNodes tidies each result.
 */
package app.ttml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mp4parser.muxer.tracks.ttml.TtmlHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Splits a TTML document into documents of fixed duration.
 */
public class TtmlSplitter {

    public static void offsetAttribute(Node p, String attributeName, long offsetInMillis) {
        if (p.getAttributes() == null || p.getAttributes().getNamedItem(attributeName) == null) {
            return;
        }
        // The attribute value is parsed to milliseconds, shifted, and written back in place.
        String timeStr = p.getAttributes().getNamedItem(attributeName).getNodeValue();
        long time = TtmlHelpers.toTime(timeStr) + offsetInMillis;
        // A value containing a dot is written back with frames set to -1. Otherwise frames is
        // computed from the millisecond remainder of the shifted time.
        long frames = timeStr.contains(".") ? -1 : (int) (time - (time / 1000L) * (1000L)) / 44;
        p.getAttributes().getNamedItem(attributeName).setNodeValue(TtmlHelpers.toTimeExpression(time, (int) frames));
    }

    public static List<Document> splitIntoSegments(Document ttml, int timeUnitSeconds) throws XPathExpressionException {
        int timeUnitMillis = timeUnitSeconds * 1000;
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression pExpr = xpath.compile("//*[name()='p']");

        List<Document> rc = new ArrayList<>();
        boolean continuationMarker;
        do {
            continuationMarker = false;
            // The window index is the number of segments already produced, so segment n covers
            // n*unit up to (n+1)*unit milliseconds.
            long startMillis = rc.size() * timeUnitMillis;
            long endMillis = (rc.size() + 1) * timeUnitMillis;
            // Each window edits a fresh deep clone, so trims and removals from earlier windows
            // never leak into later ones.
            Document segment = (Document) ttml.cloneNode(true);
            NodeList pNodes = (NodeList) pExpr.evaluate(segment, XPathConstants.NODESET);
            for (int i = 0; i < pNodes.getLength(); i++) {
                Node p = pNodes.item(i);

                long pStart = TtmlHelpers.getStartTime(p);
                long pEnd = TtmlHelpers.getEndTime(p);

                // p starts before the segment and ends inside or after it
                if (pStart < startMillis && pEnd > startMillis) {
                    // Moves begin forward to the window start. For example, p at 8000..13000 in
                    // window 10000..20000 gets begin 10000.
                    long diffStart = startMillis - pStart;
                    offsetAttribute(p, "begin", diffStart);
                    pStart = startMillis;
                }
                // p starts inside the segment and ends after it
                if (pStart >= startMillis && pStart < endMillis && pEnd > endMillis) {
                    // diffEnd is negative and pulls end back to the window edge. For example, p at
                    // 8000..13000 in window 0..10000 gets end 10000.
                    long diffEnd = endMillis - pEnd;
                    offsetAttribute(p, "end", diffEnd);
                    // The remainder after the boundary needs another pass.
                    continuationMarker = true;
                    // The local bounds are reset so the p passes the keep test below.
                    pStart = startMillis;
                    pEnd = endMillis;
                }
                // A p starting at or after the end of this segment asks for another pass.
                if (pStart >= endMillis) {
                    continuationMarker = true;
                }
                // Kept p times become window-relative. In the examples above, 8000..10000 stays
                // 8000..10000 in window 0, and 10000..13000 becomes 0..3000 in window 10000.
                if (pStart >= startMillis && pEnd <= endMillis) {
                    // fix timecodes
                    offsetAttribute(p, "begin", -startMillis);
                    offsetAttribute(p, "end", -startMillis);
                } else {
                    // Anything not fully inside the window after clipping is dropped from this
                    // segment's clone only.
                    p.getParentNode().removeChild(p);
                }
            }
            // Trimming after removals cuts surrounding whitespace from every text node left in the
            // tree.
            trimTextNodes(segment);
            XPathExpression bodyExpression = xpath.compile("/*[name()='tt']/*[name()='body'][1]");
            Element body = (Element) bodyExpression.evaluate(segment, XPathConstants.NODE);

            String bodyBeginStr = body.getAttribute("begin");
            String bodyEndStr = body.getAttribute("end");
            // With no body begin, the window start is written as an absolute time. An existing
            // value is instead shifted by startMillis; end follows the same pattern with
            // endMillis.
            if (bodyBeginStr == null || "".equals(bodyBeginStr)) {
                body.setAttribute("begin", TtmlHelpers.toTimeExpression(startMillis));
            } else {
                offsetAttribute(body, "begin", startMillis);
            }
            if (bodyEndStr == null || "".equals(bodyEndStr)) {
                body.setAttribute("end", TtmlHelpers.toTimeExpression(endMillis));
            } else {
                offsetAttribute(body, "end", endMillis);
            }
            rc.add(segment);

        } while (continuationMarker);
        return rc;
    }

    /**
     * Depth-first recursion over every descendant, trimming each text node's content in place.
     */
    public static void trimTextNodes(Node p) {
        NodeList childNodes = p.getChildNodes();

        for (int i1 = 0; i1 < childNodes.getLength(); i1++) {
            Node n = childNodes.item(i1);
            if (n.getNodeType() == Node.TEXT_NODE) {
                n.setTextContent(n.getTextContent().trim());
            }
            trimTextNodes(n);
        }
    }
}
